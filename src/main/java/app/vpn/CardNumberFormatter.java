/*
 * Watches an input field so its text is always the first 16 digits typed or pasted, in groups of
 * four separated by spaces. Each change strips non-digits, caps the count, reports it to the
 * UiUpdater, and rewrites the field only when the result differs. Rewriting fires afterTextChanged
 * again, so the editing flag turns that nested call into a no-op.
 */
package app.vpn;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/** Keeps at most 16 digits, reports their count and shows them in groups of four. */
public final class CardNumberFormatter implements TextWatcher {
    public final UiUpdater callback;
    /**
     * True only while this watcher is replacing the text itself.
     */
    public boolean editing;

    public CardNumberFormatter(EditText editText, UiUpdater uiUpdater) {
        this.callback = uiUpdater;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        if (this.editing) {
            return;
        }
        StringBuilder digits = new StringBuilder();
        int start = 0;
        int length = editable.length();
        int index = 0;
        // Every non-digit, including earlier group spaces, is dropped, so formatting always starts
        // again from bare digits.
        while (index < length) {
            char charAt = editable.charAt(index);
            if (Character.isDigit(charAt)) {
                digits.append(charAt);
            }
            index++;
        }
        int digitCount = digits.length();
        int end = 16;
        if (16 > digitCount) {
            end = digitCount;
        }
        String number = digits.subSequence(0, end).toString();
        // The count is reported even when the text needs no rewrite, which keeps the indicators in
        // step.
        this.callback.invoke(Integer.valueOf(number.length()));
        // Rounds the length divided by four up: 9 digits give 2 + 1 = 3 groups, and 16 give
        // exactly 4.
        int groupCount = (number.length() / 4) + (number.length() % 4 == 0 ? 0 : 1);
        ArrayList groups = new ArrayList(groupCount);
        // Moves forward in steps of four, with the last group taking the remainder: 123456789
        // becomes 1234, 5678 and 9, shown as 1234 5678 9.
        while (start >= 0 && start < number.length()) {
            int groupEnd = start + 4;
            if (groupEnd < 0 || groupEnd > number.length()) {
                groupEnd = number.length();
            }
            CharSequence group = number.subSequence(start, groupEnd);
            groups.add(group.toString());
            start = groupEnd;
        }
        String formatted = String.join(" ", groups);
        // Text that already matches is left alone, so no replacement and no further change event
        // happen.
        if (Intrinsics.areEqual(formatted, editable.toString())) {
            return;
        }
        // Guards against reacting to our own replacement.
        this.editing = true;
        editable.replace(0, editable.length(), formatted);
        this.editing = false;
    }

    /**
     * Only the after-change callback is used; the other two are required by TextWatcher and do
     * nothing.
     */
    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
