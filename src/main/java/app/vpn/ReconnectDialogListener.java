/*
 * Dialog button handler that queues a LogoutTask on the tunnel executor, whichever button was
 * pressed. That task tears down the connection and stored account off the main thread, then posts
 * the mode 2 callback back, which refreshes the activity.
 */
package app.vpn;

import android.content.DialogInterface;

import net.dordeno.android.MainActivity;

/** Logs out in the background and refreshes the activity afterwards. */
public final class ReconnectDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ReconnectDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivityCallback callback = new MainActivityCallback(this.activity, 2);
        TunnelManager.executor.execute(new LogoutTask(callback, 1));
    }
}
