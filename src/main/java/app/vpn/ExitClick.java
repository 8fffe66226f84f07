/*
 * Activity action bound to one region: running it asks the activity to connect to that region's
 * code.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import net.dordeno.android.MainActivity;

/** Connects to the given region. */
public final class ExitClick implements Function0<Unit> {
    public final MainActivity activity;
    public final Country item;

    public ExitClick(MainActivity mainActivity, Country region) {
        this.activity = mainActivity;
        this.item = region;
    }

    @Override
    public final Unit invoke() {
        this.activity.connect(this.item.code);
        return Unit.INSTANCE;
    }
}
