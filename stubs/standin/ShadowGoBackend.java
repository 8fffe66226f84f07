/*
 * Stand-in for WireGuard's tunnel device (test class path only, never in the app): a Robolectric
 * shadow of GoBackend, registered in src/test/resources/robolectric.properties, since GoBackend's
 * native library and VpnService can't run here. It constructs without the native library, keeps
 * the last Config brought UP per tunnel name, and on UP reports a handshake for each peer of that
 * config that has an endpoint (the relay peer), 2 ms after the call began, with the bytes of one
 * handshake (initiation 148 out, response 92 in). Like GoBackend it runs one tunnel at a time, so
 * UP first takes down the tunnel that is up; every change is told to the tunnel through
 * onStateChange, and DOWN clears what it held. Statistics are built from what it holds.
 */
package standin;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    /** The last Config brought UP, by tunnel name; absent once the tunnel is DOWN. */
    public static final Map<String, Config> configs = new ConcurrentHashMap<>();
    /**
     * Per tunnel name, the stats of each peer of its config. A test may replace an entry, e.g. with
     * an older latestHandshakeEpochMillis to make the handshake stale.
     */
    public static final Map<String, Map<Key, Statistics.PeerStats>> stats = new ConcurrentHashMap<>();
    /** While false, UP reports no handshake, as with a relay that does not answer. */
    public static volatile boolean relayAnswers = true;
    static volatile Tunnel current;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        String name = tunnel.getName();
        if (state == Tunnel.State.TOGGLE) {
            state = configs.containsKey(name) ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == Tunnel.State.UP) {
            Tunnel up = current;
            if (up != null) {
                down(up);
            }
            Thread.sleep(2);
            long handshake = relayAnswers ? System.currentTimeMillis() : 0L;
            Map<Key, Statistics.PeerStats> peers = new ConcurrentHashMap<>();
            for (Peer peer : config.getPeers()) {
                boolean reached = handshake != 0L && peer.getEndpoint().isPresent();
                peers.put(peer.getPublicKey(), reached ?
                        new Statistics.PeerStats(92, 148, handshake) : new Statistics.PeerStats(0, 0, 0));
            }
            configs.put(name, config);
            stats.put(name, peers);
            current = tunnel;
            tunnel.onStateChange(Tunnel.State.UP);
        } else if (state == Tunnel.State.DOWN && configs.containsKey(name)) {
            down(tunnel);
        }
        return getState(tunnel);
    }

    static void down(Tunnel tunnel) {
        configs.remove(tunnel.getName());
        stats.remove(tunnel.getName());
        current = null;
        tunnel.onStateChange(Tunnel.State.DOWN);
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return configs.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Implementation
    protected Set<String> getRunningTunnelNames() {
        return configs.keySet();
    }

    @Implementation
    protected Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = ReflectionHelpers.callConstructor(Statistics.class);
        Map<Key, Statistics.PeerStats> peers = stats.get(tunnel.getName());
        if (peers != null) {
            for (Map.Entry<Key, Statistics.PeerStats> e : peers.entrySet()) {
                ReflectionHelpers.callInstanceMethod(statistics, "add",
                        ClassParameter.from(Key.class, e.getKey()),
                        ClassParameter.from(long.class, e.getValue().rxBytes()),
                        ClassParameter.from(long.class, e.getValue().txBytes()),
                        ClassParameter.from(long.class, e.getValue().latestHandshakeEpochMillis()));
            }
        }
        return statistics;
    }

    @Resetter
    public static void reset() {
        configs.clear();
        stats.clear();
        relayAnswers = true;
        current = null;
    }
}
