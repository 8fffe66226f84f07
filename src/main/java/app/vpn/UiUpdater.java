/*
 * Runs one callback entry point whose branch is fixed by the mode given at construction. Mode 0
 * takes a digit count and restyles the digit cells, lamp and two bars of the activity held as
 * target. Mode 1 takes an optional message, shows it as a long toast and refreshes that activity.
 * Any other mode turns a value into text, putting the words "(this Collection)" in place of the
 * target itself.
 */
package app.vpn;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.dordeno.R;
import net.dordeno.android.MainActivity;

/** Callback with several uses, picked by the mode given at construction. */
public final class UiUpdater implements Function1 {
    /**
     * Picks the branch of invoke() and never changes, so one instance always does the same job.
     */
    public final int mode;
    /**
     * In modes 0 and 1 this is the activity, which invoke() casts without a check; in other modes it is
     * only compared by identity with the value.
     */
    public final Object target;

    public UiUpdater(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                {
                    // Shows how many of the 16 digits were entered and lights the indicators once all are there.
                    MainActivity activity = (MainActivity) this.target;
                    int count = (Integer) value;
                    ((TextView) activity.find(R.id.machine_count)).setText(count + " / 16");
                    ViewGroup digits = (LinearLayout) activity.find(R.id.digits);
                    int childCount = digits.getChildCount();
                    // Cells before the count are lit and the rest are reset, so deleting digits
                    // dims cells again; with a count of 3, cells 0 to 2 get the lit background and
                    // every later cell the plain one.
                    for (int index = 0; index < childCount; index++) {
                        digits.getChildAt(index)
                                .setBackgroundResource(index < count ? R.drawable.bg_digit_on : R.drawable.bg_digit);
                    }
                    // Only exactly 16 counts as complete, and the lamp and both bars switch
                    // together on this one flag.
                    boolean complete = count == 16;
                    activity.find(R.id.lamp).setBackgroundResource(complete ? R.drawable.bg_lamp_on : R.drawable.bg_lamp);
                    Iterator iterator = Arrays.asList(new Integer[]{R.id.bar_a, R.id.bar_b}).iterator();
                    while (iterator.hasNext()) {
                        activity.find(((Number) iterator.next()).intValue())
                                .setBackgroundResource(complete ? R.drawable.bg_bar_on : R.drawable.bg_bar);
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    MainActivity activity = (MainActivity) this.target;
                    String message = (String) value;
                    // A null message skips the toast but still refreshes, so a caller can pass
                    // null for success.
                    if (message != null) {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                    activity.render();
                    return Unit.INSTANCE;
                }
            default:
                // Comparing by identity stops a collection that contains itself from printing its
                // own text recursively; String.valueOf turns null into the text null.
                return value == this.target ? "(this Collection)" : String.valueOf(value);
        }
    }
}
