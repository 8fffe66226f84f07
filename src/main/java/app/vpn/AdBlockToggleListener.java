/*
 * Each click reads the stored block_ads flag, which is false when unset, and writes its inverse.
 * It then notifies the tunnel manager's listeners, and while a tunnel is connected it queues a
 * country task so the connection is redone with the new setting.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.view.View;

/** Flips the ad blocking setting and reconnects when a tunnel is up so it takes effect. */
public final class AdBlockToggleListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean blockAds = !((SharedPreferences) TunnelManager.store.data).getBoolean("block_ads", false);
        ((SharedPreferences) TunnelManager.store.data).edit().putBoolean("block_ads", blockAds).apply();
        TunnelManager.notifyListeners();
        if (TunnelManager.state instanceof Connected) {
            // A null country leaves the stored choice alone, and false is passed as the reconnect
            // flag.
            TunnelManager.executor.execute(new CountrySelectTask(null, false));
        }
    }
}
