/*
 * Activity action bound to one region: running it asks the activity to connect to that region's
 * code.
 */
package app.vpn;

import net.dordeno.android.MainActivity;

/** Connects to the given region. */
public final class ShowStringCallback implements n.a_2 {
    public final MainActivity activity;
    public final Region item;

    public ShowStringCallback(MainActivity mainActivity, Region region) {
        this.activity = mainActivity;
        this.item = region;
    }

    @Override
    public final void a() {
        this.activity.connectTo(this.item.code);
    }
}
