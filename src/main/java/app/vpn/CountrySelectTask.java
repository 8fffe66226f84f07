/*
 * Background job that may update the stored country and then calls TunnelManager.connect with the
 * given reconnect flag. A null country leaves the preference untouched, which lets callers
 * reconnect with the current choice. The value auto is stored as null, and putString with null
 * removes the key.
 */
package app.vpn;

import android.content.SharedPreferences;

/** Stores the chosen country ("auto" clears it), then connects. */
public final class CountrySelectTask implements Runnable {
    public final String country;
    public final boolean reconnect;

    public CountrySelectTask(String country, boolean reconnect) {
        this.country = country;
        this.reconnect = reconnect;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String country = this.country;
        if (country != null) {
            String stored = country.equals("auto") ? null : country;
            ((SharedPreferences) TunnelManager.store.data).edit().putString("country", stored).apply();
        }
        // Connects even when the country is unchanged; the second argument is always false here.
        TunnelManager.connect(this.reconnect, false);
    }
}
