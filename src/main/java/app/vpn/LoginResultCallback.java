/*
 * Receives the login outcome as an optional message. It re-enables the login button, shows the
 * message in the status view or clears the view when the message is null, and refreshes the
 * activity.
 */
package app.vpn;

import android.widget.TextView;

import net.dordeno.R;
import net.dordeno.android.MainActivity;

/** Re-enables the login button and shows the login result message. */
public final class LoginResultCallback implements n.b_2 {
    public final MainActivity activity;
    public final TextView statusView;

    public LoginResultCallback(MainActivity mainActivity, TextView textView) {
        this.activity = mainActivity;
        this.statusView = textView;
    }

    @Override
    public final Object a(Object value) {
        String message = (String) value;
        // Re-enabled on every result, so a failed attempt can be retried.
        this.activity.findView(R.id.login_button).setEnabled(true);
        this.statusView.setText(message == null ? "" : message);
        this.activity.refresh();
        return h.d_2.a;
    }
}
