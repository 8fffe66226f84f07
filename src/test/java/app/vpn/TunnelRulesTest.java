/*
 * Rules the tunnel jobs rest on: the exit list's order, search ranking and five-of-many cut; relay
 * choice by country and by latency; the port order; the board's since text.
 */
package app.vpn;

import static app.vpn.TunnelJobsTest.board;
import static app.vpn.TunnelJobsTest.exits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.widget.EditText;

import app.wireguard.util.Utils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dordeno.R;
import net.dordeno.android.MainActivity;

import org.junit.Test;

import standin.ApiStandIn;

/**
 * Checks the ordering and cutting rules of MainActivity's exit list, TunnelManager's relay choice,
 * Utils' port list and the board's elapsed-time text on inputs built by hand. Tests write
 * TunnelManager's static fields (relayEntries, relays, latencies, state) directly, then call
 * render() or connectToRelay, so no real tunnel is brought up. getExitOrder() returns the codes of
 * the rows that can be taken, in display order, led by "auto" whenever the fastest line is shown.
 */
public class TunnelRulesTest extends AppTest {
    /**
     * A public key string for the relays built here; no assertion reads it.
     */
    static final String KEY = "2YZ/c3wO7epAGMp4voiu3dIzs4HyA/n/4bqWOViPBEo=";

    static Country exit(String name, boolean online, Integer ms) {
        // The code is the first two letters lowercased, e.g. Delta gives de, so name needs at
        // least two characters.
        return new Country(name.substring(0, 2).toLowerCase(), name, online, ms);
    }

    @Test
    public void exitListOrdersOnlineFastestFirstRanksSearchesAndCutsManyToFive() {
        logIn(true);
        MainActivity a = launch();
        List<Country> twelve = List.of(exit("Alpha", true, 50), exit("Bravo", false, 5), exit("Charlie", true, null),
                exit("Delta", true, 10), exit("Echo", true, 30), exit("Foxtrot", false, null), exit("Golf", true, 20),
                exit("Hotel", true, 40), exit("India", true, 60), exit("Juliett", true, 70), exit("Kilo", true, 15),
                exit("Lima", true, 25));
        List<String> lines = new ArrayList<>();
        // With ten exits all are listed: online ones by latency, then Charlie (online, no
        // latency), then the offline Bravo and Foxtrot. getExitOrder leaves out the offline ones.
        TunnelManager.relayEntries = twelve.subList(0, 10);
        a.render();
        assertEquals(List.of("Fastest line", "Delta", "Golf", "Echo", "Hotel", "Alpha", "India", "Juliett", "Charlie",
                "Bravo", "Foxtrot"), exits(a, lines));
        assertEquals(List.of("EXITS, FASTEST FIRST"), lines);
        assertEquals(List.of("auto", "de", "go", "ec", "ho", "al", "in", "ju", "ch"), a.getExitOrder());

        // Offline exits never make the cut.
        List<Country> mostlyOffline = new ArrayList<>();
        for (Country c : twelve) {
            mostlyOffline.add(new Country(c.code, c.name, c.name.equals("Charlie") || c.name.equals("Juliett"), c.latencyMs));
        }
        // Only Charlie and Juliett are online, and offline exits never fill the cut, so two rows
        // remain: Juliett at 70 ms before Charlie with no latency.
        TunnelManager.relayEntries = mostlyOffline;
        a.render();
        assertEquals(List.of("Fastest line", "Juliett", "Charlie"), exits(a, null));

        lines.clear();
        // With all twelve the list is cut to the five fastest online, Delta 10, Kilo 15, Golf 20,
        // Lima 25 and Echo 30, and a line offers to search all 12.
        TunnelManager.relayEntries = twelve;
        a.render();
        assertEquals(List.of("Fastest line", "Delta", "Kilo", "Golf", "Lima", "Echo"), exits(a, lines));
        assertEquals(List.of("FASTEST FROM HERE", "TYPE TO SEARCH ALL 12 EXITS"), lines);

        // Within a rank: online first, then the fastest; offline matches show but can't be taken.
        lines.clear();
        ((EditText) a.findViewById(R.id.where)).setText("a");
        // For "a", Alpha alone starts with it; the contains matches follow, online by latency
        // (Delta 10, Lima 25, India 60, Charlie none), then the offline Bravo, which is shown but
        // missing from getExitOrder.
        assertEquals(List.of("Alpha", "Delta", "Lima", "India", "Charlie", "Bravo"), exits(a, lines));
        assertEquals(List.of("6 EXITS"), lines);
        assertEquals(List.of("al", "de", "li", "in", "ch"), a.getExitOrder());
    }

    @Test
    public void relayChoiceByCountryThenByLatency() throws Exception {
        pay();
        logIn(true);
        // Loads the relay list from the relays.json test data with the app's own parser.
        TunnelManager.relays = Utils.parseRelayList(Files.readString(ApiStandIn.DATA.resolve("relays.json")));
        // Germany's Frankfurt relay is offline; Japan has none online.
        prefs().edit().putString("country", "DE").commit();
        // With DE saved, Frankfurt is offline, so the Berlin relay is taken.
        assertEquals("de-ber-wg-001", TunnelManager.connectToRelay(true).relay.name);
        prefs().edit().putString("country", "JP").commit();
        // JP has no online relay, so connectToRelay must throw IllegalStateException with this
        // message.
        try {
            TunnelManager.connectToRelay(true);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("No server available in this country right now.", e.getMessage());
        }
        // A country no relay is in counts as none: the lowest ping wins, the earlier on a tie,
        // and hosts without a ping are not taken for fast.
        prefs().edit().putString("country", "xx").commit();
        TunnelManager.latencies = Map.of("127.0.0.2", 40, "127.0.0.3", 25, "127.0.0.6", 25);
        assertEquals("se-got-wg-002", TunnelManager.connectToRelay(true).relay.name);
    }

    static Relay relay(int port) {
        // Only the port changes between calls.
        return new Relay("se-sto-wg-001", "se", "Sweden", "Stockholm", "127.0.0.2", port, KEY, true);
    }

    @Test
    public void portsTryTheRelaysOwnFirstThen443And53() {
        // The relay's own port comes first, then 443 and 53 without repeating it: 443 gives [443,
        // 53] and 53 gives [53, 443].
        assertEquals(List.of(51820, 443, 53), Utils.buildPortList(relay(51820)));
        assertEquals(List.of(443, 53), Utils.buildPortList(relay(443)));
        assertEquals(List.of(53, 443), Utils.buildPortList(relay(53)));
    }

    @Test
    public void boardCountsMinutesAndHoursSinceConnecting() {
        logIn(true);
        MainActivity a = launch();
        Relay relay = relay(51820);
        // 150 s floors to 2 min; 3 900 000 ms is 65 min, shown as 1 h 05 min with two-digit
        // minutes. The false flag is shown as the classic key exchange.
        TunnelManager.state = new Connected(relay, System.currentTimeMillis() - 150_000, true);
        a.render();
        assertEquals("2 min", board(a).get("since"));
        TunnelManager.state = new Connected(relay, System.currentTimeMillis() - 3_900_000, false);
        a.render();
        assertEquals("1 h 05 min", board(a).get("since"));
        assertEquals("classic", board(a).get("key_exchange"));
    }
}
