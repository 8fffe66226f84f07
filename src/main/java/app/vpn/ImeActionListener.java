/*
 * Handles keyboard actions for two text fields, with the branch fixed by mode at construction.
 * Returning true only for the matching action tells TextView the event was consumed. Every other
 * action returns false and gets the default handling.
 */
package app.vpn;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.List;

import net.dordeno.android.MainActivity;

/** Keyboard action handler: mode 0 submits the login on "done", otherwise "go" connects to the first match. */
public final class ImeActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final MainActivity activity;

    public ImeActionListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                {
                    boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
                    if (handled) {
                        this.activity.login();
                    }
                    return handled;
                }
            default:
                {
                    boolean handled = actionId == EditorInfo.IME_ACTION_GO;
                    if (handled) {
                        // An empty match list gives null and nothing happens; otherwise the first
                        // match, in the list's own order, is the one connected to.
                        List matches = (List) this.activity.getExitOrder();
                        String first = (String) (matches.isEmpty() ? null : matches.get(0));
                        if (first != null) {
                            this.activity.connect(first);
                        }
                    }
                    return handled;
                }
        }
    }
}
