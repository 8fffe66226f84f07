/*
 * Maps a Country to a key chosen by mode and also reacts to the always-on VPN trigger of the
 * WireGuard backend. Mode 0 builds a text key from the code, online flag and latency. Mode 1 gives
 * a flag that is false for online regions, and any other mode gives the latency.
 */
package app.vpn;

import com.wireguard.android.backend.GoBackend;

import kotlin.jvm.functions.Function1;

/** Country sort keys by mode, and the always-on VPN trigger. */
public final class StatusMapper<R> implements Function1<Object, R>, GoBackend.AlwaysOnCallback {
    public final int mode;

    public StatusMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public R invoke(Object value) {
        Country region = (Country) value;
        switch (this.mode) {
            case 0:
                // Uses string concatenation: code DE, online true and latency 42 give DEtrue42,
                // and a null latency becomes the text null.
                return (R) (region.code + region.online + region.latencyMs);
            case 1:
                // Inverted so online regions give false, which orders first under Boolean's
                // natural order.
                return (R) Boolean.valueOf(!region.online);
            default:
                {
                    Integer latency = region.latencyMs;
                    // An unknown latency maps to the largest int, so such regions order after
                    // every measured one.
                    return (R) (latency == null ? Integer.valueOf(Integer.MAX_VALUE) : latency);
                }
        }
    }

    @Override // com.wireguard.android.backend.GoBackend.AlwaysOnCallback
    public void alwaysOnTriggered() {
        // Without a stored token nothing connects; otherwise a country task with no country
        // reconnects using the saved choice.
        if (TunnelManager.store.getAccountNumber() != null) {
            TunnelManager.executor.execute(new CountrySelectTask(null, true));
        }
    }
}
