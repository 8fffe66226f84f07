/*
 * The tunnel's jobs through MainActivity with the stand-ins (paid account set by the test):
 * connect, choose an exit, disconnect/cancel, block ads, keep the tunnel.
 */
package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dordeno.R;
import net.dordeno.android.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiStandIn;
import standin.ShadowGoBackend;

/**
 * Drives the VPN app end to end through MainActivity and TunnelManager's static state. A test logs
 * in (and pays where a device is needed), launches the activity, taps views and answers the VPN
 * consent request. It then checks the rendered title and board, the saved preferences,
 * TunnelManager's fields and the config the WireGuard backend received. The static helpers read
 * the view tree by child position, so they depend on the current row layouts; TunnelRulesTest
 * reuses board and exits. A step that starts background work is followed by settle() before
 * anything is asserted, and a watchdog pass is run directly as new ControllerTask(1).run().
 */
public class TunnelJobsTest extends AppTest {

    /** What the user's consent to the VPN does. */
    static void consent(MainActivity a) {
        // Takes the consent activity the app started for a result; if none was started, r is null
        // and the next line throws, so call this only right after a tap that asks for VPN
        // permission.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Reports RESULT_OK as if the user accepted; settle() lets the connect that follows finish
        // before the caller asserts.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        settle();
    }

    /**
     * A ClassCastException here means the id now names a view that is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The departure board's rows, key to value. */
    static Map<String, String> board(MainActivity a) {
        Map<String, String> rows = new LinkedHashMap<>();
        ViewGroup board = a.findViewById(R.id.board);
        // Only LinearLayout children are rows; other board children are skipped. The key is the
        // first child's text and the value the second-to-last child's, so a row of key, value,
        // extra maps key to value. A repeated key keeps its first position but takes the later
        // value.
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof LinearLayout row) {
                rows.put(((TextView) row.getChildAt(0)).getText().toString(),
                        ((TextView) row.getChildAt(row.getChildCount() - 2)).getText().toString());
            }
        }
        return rows;
    }

    /** The rows of the exit list (R.id.results) by name; the texts of its other lines as well. */
    static List<String> exits(MainActivity a, List<String> lines) {
        List<String> names = new ArrayList<>();
        ViewGroup list = a.findViewById(R.id.results);
        // A row is a LinearLayout whose first child is a group of cells, with the exit's name in
        // cell 1. Plain TextViews between rows are headings or messages, collected only when lines
        // is non-null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof LinearLayout row) {
                names.add(((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString());
            } else if (v instanceof TextView t && lines != null) {
                lines.add(t.getText().toString());
            }
        }
        return names;
    }

    /** The exit rows that carry a badge, as "chip name badge". */
    static List<String> badged(MainActivity a) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = a.findViewById(R.id.results);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows whose cell group has exactly four children count as badged; the text joins
            // cells 0, 1 and 2, e.g. "DE Germany CURRENT".
            if (list.getChildAt(i) instanceof LinearLayout row
                    && ((ViewGroup) row.getChildAt(0)).getChildCount() == 4) {
                ViewGroup cells = (ViewGroup) row.getChildAt(0);
                rows.add(((TextView) cells.getChildAt(0)).getText() + " " + ((TextView) cells.getChildAt(1)).getText()
                        + " " + ((TextView) cells.getChildAt(2)).getText());
            }
        }
        return rows;
    }

    /**
     * Clicks the cell group of the first row whose name matches exactly, not the row itself, and
     * fails the test if no row matches.
     */
    static void tapExit(MainActivity a, String name) {
        ViewGroup list = a.findViewById(R.id.results);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof LinearLayout row
                    && ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString().equals(name)) {
                row.getChildAt(0).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns null once the tunnel is torn down, which j7 relies on.
     */
    static Config tunnelConfig() {
        return ShadowGoBackend.configs.get("dordeno");
    }

    /**
     * Throws ClassCastException when the state is not Connected.
     */
    static Relay relay() {
        return ((Connected) TunnelManager.state).relay;
    }

    /**
     * Leaves a paid, logged-in activity whose go tap has been consented to, so the tunnel is up.
     */
    MainActivity connected() {
        pay();
        logIn(true);
        MainActivity a = launch();
        a.findViewById(R.id.go).performClick();
        consent(a);
        return a;
    }

    @Test
    public void j5ConnectBuildsAPostQuantumTunnel() {
        MainActivity a = connected();
        assertEquals("Connected", text(a, R.id.title));
        Map<String, String> board = board(a);
        // With no country saved, the fastest line goes to the Stockholm relay at 127.0.0.2.
        assertEquals("se-sto-wg-001", board.get("line"));
        assertEquals("127.0.0.2", board.get("relay"));
        assertEquals("just now", board.get("since"));
        assertEquals("ML-KEM-1024", board.get("key_exchange"));
        Config config = tunnelConfig();
        String publicKey = config.getInterface().getKeyPair().getPublicKey().toBase64();
        // The peer's preshared key must equal the secret the key exchange derived for this
        // interface's public key, so the ML-KEM result really reaches the tunnel.
        assertArrayEquals(keyExchange.secretFor(publicKey), config.getPeers().get(0).getPreSharedKey().get().getBytes());
    }

    @Test
    public void j6SearchRanksExitsAndConnectsThroughTheChosenOne() {
        pay();
        logIn(true);
        MainActivity a = launch();
        EditText where = a.findViewById(R.id.where);
        // Name prefix, then word prefix, then anywhere in the name; a code matches as a prefix does.
        where.setText("s");
        // For "s", Sweden starts with it, United States has a word starting with it and
        // Netherlands only contains it, so the ranks give this order.
        assertEquals(List.of("Sweden", "United States", "Netherlands"), exits(a, null));
        where.setText("GB");
        // GB matches United Kingdom through its two-letter code.
        assertEquals(List.of("United Kingdom"), exits(a, null));
        List<String> lines = new ArrayList<>();
        where.setText("Atlantis ");
        // No rows; the hint line quotes the search without its trailing space.
        assertEquals(List.of(), exits(a, lines));
        assertTrue(lines.toString(), lines.contains("No exit called “Atlantis”. Try a country name or its two-letter code."));

        where.setText("ger");
        // "ger" narrows the list so the Germany row is present; tapping it saves DE and starts a
        // new connect, which needs consent again.
        tapExit(a, "Germany");
        consent(a);
        assertEquals("DE", prefs().getString("country", null));
        assertEquals("de-ber-wg-001", relay().name);
        where.setText("");
        // With the search cleared, Germany's row is the only one badged, as the current exit.
        assertEquals(List.of("DE Germany CURRENT"), badged(a));

        // The Fastest line row removes the saved country, so the relay choice falls back to the
        // fastest, Stockholm.
        tapExit(a, "Fastest line");
        consent(a);
        assertNull(prefs().getString("country", null));
        assertEquals("se-sto-wg-001", relay().name);

        // "n": Netherlands starts with it, the others only contain it.
        where.setText("n");
        where.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The keyboard's GO action takes the top match, Netherlands, the only name that starts
        // with "n", and connects after consent.
        consent(a);
        assertEquals("NL", prefs().getString("country", null));
        assertEquals("nl-ams-wg-001", relay().name);
    }

    @Test
    public void j7GoWhileConnectedOrConnectingDisconnects() {
        MainActivity a = connected();
        // Go while connected disconnects: the state returns to DisconnectedState, the backend
        // config is cleared and should_connect is stored false.
        a.findViewById(R.id.go).performClick();
        settle();
        assertSame(DisconnectedState.INSTANCE, TunnelManager.state);
        assertEquals("Not connected", text(a, R.id.title));
        assertNull(tunnelConfig());
        assertFalse(prefs().getBoolean("should_connect", true));

        // Forces the connecting state by hand and re-renders so the button reads Cancel; tapping
        // it must end in the same disconnected state.
        TunnelManager.state = ConnectingState.INSTANCE;
        prefs().edit().putBoolean("should_connect", true).commit();
        a.render();
        assertEquals("Cancel", text(a, R.id.go_label));
        a.findViewById(R.id.go).performClick();
        settle();
        assertSame(DisconnectedState.INSTANCE, TunnelManager.state);
        assertFalse(prefs().getBoolean("should_connect", true));
    }

    @Test
    public void j8BlockAdsTakesTheBlockingDnsAndReconnects() throws Exception {
        MainActivity a = connected();
        // Before the toggle the interface carries the plain DNS pair; afterwards it must carry the
        // blocking pair.
        assertEquals(Set.of(InetAddress.getByName("127.0.0.53"), InetAddress.getByName("fc00:bbbb::53")),
                tunnelConfig().getInterface().getDnsServers());
        // The old state object is kept to prove the toggle produced a new Connected state, that is
        // a reconnect, not only a saved preference.
        TunnelState before = TunnelManager.state;
        // The click lands on the whole row, which must flip both the switch and the stored
        // preference.
        a.findViewById(R.id.block_ads_row).performClick();
        settle();
        assertTrue(prefs().getBoolean("block_ads", false));
        assertTrue(((android.widget.Switch) a.findViewById(R.id.block_ads)).isChecked());
        assertNotSame(before, TunnelManager.state);
        assertTrue(TunnelManager.state instanceof Connected);
        assertEquals(Set.of(InetAddress.getByName("127.0.0.54"), InetAddress.getByName("fc00:bbbb::54")),
                tunnelConfig().getInterface().getDnsServers());
    }

    @Test
    public void j12WatchdogReconnectsAStaleTunnelAndRotatesAnOldKey() throws Exception {
        connected();
        // The account holds the device registered by connected(); its public key is read as the
        // server sees it.
        ApiStandIn.Device device = api.accounts.get(ACCOUNT).devices.values().iterator().next();
        String oldKey = device.publicKey;
        // A fresh handshake of a post-quantum session leaves the tunnel alone.
        TunnelState before = TunnelManager.state;
        // One synchronous watchdog pass; the same state object afterwards means the pass did
        // nothing.
        new ControllerTask(1).run();
        assertSame(before, TunnelManager.state);

        // Four days after the last rotation the key changes on the server and the tunnel reconnects.
        prefs().edit().putLong("device_rotated_at", System.currentTimeMillis() - 4 * 86_400_000L - 60_000).commit();
        new ControllerTask(1).run();
        String privateKey = prefs().getString("device_private_key", null);
        assertNotEquals(oldKey, device.publicKey);
        // The server's new key must be the public half of the private key now stored on the
        // device.
        assertEquals(new KeyPair(Key.fromBase64(privateKey)).getPublicKey().toBase64(), device.publicKey);
        assertNotSame(before, TunnelManager.state);
        assertTrue(TunnelManager.state instanceof Connected);

        // A handshake over 180 s old reconnects through the cached list (here only London), not a
        // fetched one.
        ArrayList<Relay> london = new ArrayList<>();
        // Builds a list with only the London relay from the cached one, keeping its DNS fields, so
        // a reconnect can land on London only if the cached list is used.
        for (Object r : TunnelManager.relays.relays) {
            if (((Relay) r).name.equals("gb-lon-wg-001")) london.add((Relay) r);
        }
        Relays cached = TunnelManager.relays;
        TunnelManager.relays = new Relays(london, cached.dnsV4, cached.dnsV6, cached.blockingV4, cached.blockingV6);
        Key relayKey = Key.fromBase64(relay().publicKey);
        // Stats for the current relay's key whose last handshake is 181 s old, one second past 180
        // s.
        ShadowGoBackend.stats.get("dordeno").put(relayKey,
                new Statistics.PeerStats(92, 148, System.currentTimeMillis() - 181_000));
        new ControllerTask(1).run();
        assertEquals("gb-lon-wg-001", relay().name);
    }

    @Test
    public void j12FailedBackgroundConnectsBackOff() {
        logIn(true);
        // Expected waits in seconds after each failure: doubling from 60, capped at 600.
        long[] delays = { 60, 120, 240, 480, 600, 600 };
        for (long delay : delays) {
            long start = System.currentTimeMillis();
            // The unpaid account can't register a device, so each try fails.
            TunnelManager.connect(true, false);
            assertTrue(TunnelManager.state instanceof ErrorResult);
            // retryAfter is an absolute time in ms, so it must lie between the try's start plus
            // the delay and now plus the delay; for 60 s that is 60 000 ms past the start.
            assertTrue(delay + " s", TunnelManager.retryAfter >= start + delay * 1000
                    && TunnelManager.retryAfter <= System.currentTimeMillis() + delay * 1000);
        }
        // Failures keep should_connect true so the watchdog keeps trying.
        assertTrue(prefs().getBoolean("should_connect", false));
        // The watchdog waits for the backoff to pass, then tries again; a success ends the backoff.
        pay();
        // After pay(), a pass inside the backoff window still leaves the error state.
        new ControllerTask(1).run();
        assertTrue(TunnelManager.state instanceof ErrorResult);
        // Moving retryAfter to now ends the wait; the next pass connects, and success resets both
        // retry fields to 0.
        TunnelManager.retryAfter = System.currentTimeMillis();
        new ControllerTask(1).run();
        assertTrue(TunnelManager.state instanceof Connected);
        assertEquals(0, TunnelManager.retryCount);
        assertEquals(0, TunnelManager.retryAfter);
    }

    @Test
    public void j12AlwaysOnConnectsAndTunnelDownDisconnects() throws Exception {
        pay();
        logIn(true);
        MainActivity a = launch();
        // The backend keeps its always-on callback in a private static field, so it is read by
        // reflection.
        GoBackend.AlwaysOnCallback alwaysOn = ReflectionHelpers.getStaticField(GoBackend.class, "alwaysOnCallback");
        // With no stored account number the trigger leaves the tunnel disconnected; once it is
        // stored, the trigger connects with no consent step.
        prefs().edit().remove("account_number").commit();
        alwaysOn.alwaysOnTriggered();
        settle();
        assertSame(DisconnectedState.INSTANCE, TunnelManager.state);
        prefs().edit().putString("account_number", ACCOUNT).commit();
        alwaysOn.alwaysOnTriggered();
        settle();
        assertEquals("Connected", text(a, R.id.title));
        // The device drops the tunnel.
        TunnelManager.backend.setState(TunnelManager.tunnel, Tunnel.State.DOWN, null);
        settle();
        assertSame(DisconnectedState.INSTANCE, TunnelManager.state);
        assertEquals("Not connected", text(a, R.id.title));
    }
}
