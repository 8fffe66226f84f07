/*
 * Refreshes the activity's status, then posts itself again on the activity's handler one second
 * later, so once started it repeats every second.
 */
package app.vpn;

import net.dordeno.android.MainActivity;

public final class RefreshTicker implements Runnable {
    public final MainActivity activity;

    @Override // java.lang.Runnable
    public final void run() {
        activity.render();
        // Rescheduled only after the refresh has run.
        activity.getHandler().postDelayed(this, 1000L);
    }

    public RefreshTicker(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
