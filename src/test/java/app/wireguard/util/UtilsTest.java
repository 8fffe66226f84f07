/*
 * Utils' rules behind the exit list, the relay ping and the board: relay-list parsing (fields,
 * blocking DNS only when present and non-empty, a missing field fails the list), merging relays
 * into one country each (online if any relay is, lowest known latency, sorted by name), ping
 * output parsing and the received/sent sizes. org.json is Android's, hence Robolectric.
 */
package app.wireguard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.vpn.Country;
import app.vpn.Relay;
import app.vpn.Relays;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks Utils' parsing and formatting on JSON and numbers built in the test. relay() and list()
 * write the relay-list JSON by hand, so a test can drop one field or the dns_blocking object and
 * see how parseRelayList reacts. mergeRelays takes latencies keyed by each relay's host field.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static String relay(String name, String code, String country, String host, boolean online) {
        // The public key is K plus the name, so keys differ between relays; city and port are
        // fixed.
        return "{\"name\":\"" + name + "\",\"country_code\":\"" + code + "\",\"country_name\":\"" + country
                + "\",\"city\":\"C\",\"host\":\"" + host + "\",\"port\":51820,\"public_key\":\"K" + name
                + "\",\"online\":" + online + "}";
    }

    private static String list(String blocking, String... relays) {
        // blocking is raw JSON for the dns_blocking object; null leaves the key out entirely.
        return "{\"relays\":[" + String.join(",", relays) + "],\"dns\":{\"ipv4\":\"10.0.0.1\",\"ipv6\":\"fc00::1\"}"
                + (blocking == null ? "" : ",\"dns_blocking\":" + blocking) + "}";
    }

    @Test
    public void relayListIsParsedAndMergedByCountry() {
        // The blocking IPv6 address is an empty string, expected to come back as null while IPv4
        // is kept.
        Relays relays = Utils.parseRelayList(list("{\"ipv4\":\"10.0.0.2\",\"ipv6\":\"\"}",
                relay("se1", "se", "Sweden", "h1", false), relay("de1", "de", "Germany", "h2", false),
                relay("se2", "se", "Sweden", "h3", true), relay("al1", "al", "Albania", "h4", true),
                relay("se3", "se", "Sweden", "h5", true)));
        // Relays keep their list order; the constructor takes name, code, country, city, host,
        // port, key and online.
        assertEquals(new Relay("se1", "se", "Sweden", "C", "h1", 51820, "Kse1", false), relays.relays.get(0));
        assertEquals(5, relays.relays.size());
        assertEquals(Arrays.asList("10.0.0.1", "fc00::1", "10.0.0.2", null),
                Arrays.asList(relays.dnsV4, relays.dnsV6, relays.blockingV4, relays.blockingV6));
        Relays unblocked = Utils.parseRelayList(list(null, relay("se1", "se", "Sweden", "h1", true)));
        assertNull(unblocked.blockingV4);
        assertNull(unblocked.blockingV6);

        // Sweden: offline at 40 ms, online without latency, online at 25 ms; Germany: offline only
        assertEquals(Arrays.asList(new Country("al", "Albania", true, 7), new Country("de", "Germany", false, null),
                        new Country("se", "Sweden", true, 25)),
                Utils.mergeRelays(relays, Map.of("h1", 40, "h4", 7, "h5", 25)));
    }

    @Test
    public void aMissingFieldFailsTheList() {
        // One relay without a port, and a dns object without ipv6; each must throw JSONException
        // itself, not a subclass or a wrapper.
        for (String json : new String[] {
                list(null, relay("se1", "se", "Sweden", "h1", true).replace("\"port\":51820,", "")),
                list(null).replace(",\"ipv6\":\"fc00::1\"", "") }) {
            try {
                Utils.parseRelayList(json);
                fail(json);
            } catch (Exception e) {
                assertEquals(JSONException.class, e.getClass());
            }
        }
    }

    @Test
    public void pingTimeIsTheAverageOrTheFirstReply() {
        String linux = "64 bytes from 127.0.0.2: icmp_seq=1 ttl=64 time=10.2 ms\n"
                + "rtt min/avg/max/mdev = 10.2/23.7/40.1/5.0 ms\n";
        // The summary's avg 23.7 becomes 23; a single 0.4 ms reply gives 1 rather than 0; output
        // with no reply gives null.
        assertEquals(Integer.valueOf(23), Utils.parsePingTime(linux));
        assertEquals(Integer.valueOf(1), Utils.parsePingTime("64 bytes from 127.0.0.2: icmp_seq=0 ttl=64 time=0.4 ms"));
        assertNull(Utils.parsePingTime("1 packets transmitted, 0 received, 100% packet loss"));
    }

    @Test
    public void sizesOnTheBoard() {
        // Units are decimal: 999 999 bytes shows as 999 KB, not rounded up to 1.0 MB; MB get one
        // decimal and GB two.
        assertEquals(Arrays.asList("999 KB", "1.0 MB", "1.5 MB", "2.00 GB"), Arrays.asList(Utils.formatSize(999_999),
                Utils.formatSize(1_000_000), Utils.formatSize(1_500_000), Utils.formatSize(2_000_000_000L)));
    }
}
