/*
 * Sends each finished text edit to the activity's renderExits; the other two TextWatcher hooks
 * do nothing.
 */
package app.vpn;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.internal.Intrinsics;

import net.dordeno.android.MainActivity;

public final class InputWatcher implements TextWatcher {
    public final MainActivity activity;

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        // A null Editable is rejected here before the activity is called.
        Intrinsics.checkNotNullParameter(s, "s");
        activity.renderExits();
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public InputWatcher(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
