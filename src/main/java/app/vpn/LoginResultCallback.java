/*
 * Receives the login outcome as an optional message. It re-enables the login button, shows the
 * message in the status view or clears the view when the message is null, and refreshes the
 * activity.
 */
package app.vpn;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.dordeno.R;
import net.dordeno.android.MainActivity;

/** Re-enables the login button and shows the login result message. */
public final class LoginResultCallback implements Function1 {
    public final MainActivity activity;
    public final TextView statusView;

    public LoginResultCallback(MainActivity mainActivity, TextView textView) {
        this.activity = mainActivity;
        this.statusView = textView;
    }

    @Override
    public final Object invoke(Object value) {
        String message = (String) value;
        // Re-enabled on every result, so a failed attempt can be retried.
        this.activity.find(R.id.login_button).setEnabled(true);
        this.statusView.setText(message == null ? "" : message);
        this.activity.render();
        return Unit.INSTANCE;
    }
}
