/*
 * Keeps one VPN tunnel to a relay up on the WireGuard Go backend and holds all of its state in
 * static fields. init must run first, because every other method reads store, api and backend
 * without a null check. connect runs one attempt: connectToRelay settles on a device key and a
 * relay, builds a Config with buildConfig, waits for a handshake and may then upgrade the session
 * through bringUpTunnel with a pre-shared key from KeyExchange. checkTunnel is the periodic
 * watchdog that rotates keys, reconnects on stale handshakes and retries after errors.
 * refreshRelays refetches the list and pings each host, and notifyListeners reports state changes
 * on the main thread.
 */
package app.vpn;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import app.wireguard.util.Utils;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.EmptyList;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunnelManager {
    /**
     * Single thread for the repeating reconnect task, so two runs of that task never overlap.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final ScheduledExecutorService executor = scheduler;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public static PolyStore store;
    public static ApiClient api;
    public static GoBackend backend;
    /**
     * Volatile because worker threads write it while checkTunnel and listeners read it; it starts
     * out disconnected.
     */
    public static volatile TunnelState state = DisconnectedState.INSTANCE;
    public static volatile Relays relays;
    /**
     * The relay list joined with latencies by Utils.mergeRelays; it is recomputed whenever relays
     * or latencies change.
     */
    public static volatile List<Country> relayEntries = (List) EmptyList.INSTANCE;
    /**
     * Maps each host to its round-trip milliseconds from the last refreshRelays; hosts that did
     * not answer are absent.
     */
    public static volatile Map latencies = Collections.emptyMap();
    /**
     * True only while connectToRelay is trying keys and ports; the finally block clears it even
     * when an attempt throws.
     */
    public static volatile boolean connecting;
    /**
     * Handle of the 30-second repeating ControllerTask(1); null means none is scheduled, which
     * connect checks before it schedules another.
     */
    public static ScheduledFuture reconnectTask;
    public static final RelayTunnel tunnel = new RelayTunnel();
    /**
     * Time of the last successful connect; checkTunnel uses it in place of a handshake time when
     * the backend reports none.
     */
    public static long connectedAt;
    /**
     * Consecutive background failures that feed the backoff in connect; a success resets it to 0.
     */
    public static int retryCount;
    public static long retryAfter;
    public static long rxBytes;
    public static long txBytes;
    /**
     * No pre-shared-key upgrade is tried before this time; bringUpTunnel moves it two minutes
     * ahead when the key exchange fails.
     */
    public static long pskDeadline;
    /**
     * Earliest time at which checkTunnel may try another key rotation.
     */
    public static long keyRetryAfter;

    /**
     * Returns at once when store is already set, so repeated calls keep the first context.
     * latencies is still empty here, so the merged entries carry no ping times until refreshRelays
     * runs.
     */
    public static final void init(ContextWrapper context) {
        if (store != null) return;
        store = new PolyStore(context);
        api = new ApiClient();
        backend = new GoBackend(context.getApplicationContext());
        String json = ((SharedPreferences) store.data).getString("relays", null);
        Relays saved = null;
        if (json != null) {
            try {
                // Any parse error drops the cached list and leaves relays null rather than failing
                // init.
                saved = Utils.parseRelayList(json);
            } catch (Throwable t) {
                saved = null;
            }
        }
        relays = saved;
        Relays r = relays;
        if (r != null) {
            relayEntries = Utils.mergeRelays(r, latencies);
        }
        GoBackend.setAlwaysOnCallback(new StatusMapper(3));
    }

    /**
     * Writes the list under the same "relays" key that init reads, then rebuilds relayEntries.
     * Checked JSON errors are rethrown unchecked through sneakyThrow.
     */
    public static final void saveRelays(Relays relays2) {
        try {
            relays = relays2;
            String blockingV6 = relays2.blockingV6;
            JSONObject json = new JSONObject().put("dns", new JSONObject().put("ipv4", relays2.dnsV4).
                    put("ipv6", relays2.dnsV6));
            String blockingV4 = relays2.blockingV4;
            // The blocking DNS pair is stored only when both addresses exist, which matches
            // buildConfig: it uses blocking DNS only when both are present.
            if (blockingV4 != null) {
                if (blockingV6 != null) {
                    json.put("dns_blocking", new JSONObject().put("ipv4", blockingV4).put("ipv6",
                            blockingV6));
                }
            }
            JSONArray array = new JSONArray();
            for (Object item : relays2.relays) {
                Relay r = (Relay) item;
                array.put(new JSONObject().put("name", r.name).put("country_code", r.countryCode)
                        .put("country_name", r.countryName).put("city", r.city).put("host", r.host)
                        .put("port", r.port).put("public_key", r.publicKey).put("online", r.online));
            }
            json.put("relays", array);
            ((SharedPreferences) store.data).edit().putString("relays", json.toString()).apply();
            relayEntries = Utils.mergeRelays(relays2, latencies);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Posts ControllerTask(0) to the main looper; the result says whether the post was queued, not
     * whether any listener ran.
     */
    public static final boolean notifyListeners() {
        return mainHandler.post(new ControllerTask(0));
    }

    /**
     * Does nothing without an account or while "active" is false. A failed fetch returns silently
     * and keeps the old list and latencies.
     */
    public static final void refreshRelays() {
        String accountNumber = store.getAccountNumber();
        if (accountNumber == null) return;
        SharedPreferences sharedPreferences = (SharedPreferences) store.data;
        if (!sharedPreferences.getBoolean("active", false)) return;
        try {
            saveRelays(Utils.parseRelayList(api.sendAuthorized(accountNumber, "GET",
                    "/api/v1/relays", null)));
        } catch (Exception e) {
            return;
        }
        // While connected, the fetched list is saved but no host is pinged, so latencies keep
        // their earlier values.
        if (state instanceof Connected) return;
        Relays r = relays;
        List hosts = null;
        if (r != null) {
            ArrayList relays2 = r.relays;
            ArrayList result = new ArrayList(relays2.size());
            for (Object item : relays2) {
                result.add(((Relay) item).host);
            }
            // LinkedHashSet drops duplicate hosts but keeps list order, so relays that share a
            // host are pinged once.
            hosts = new ArrayList(new LinkedHashSet(result));
        }
        if (hosts == null) hosts = EmptyList.INSTANCE;
        // One thread per host, kept between 1 and 8: 0 hosts get 1 thread, 20 hosts get 8 and the
        // rest of the pings queue.
        int threads = Utils.coerceIn(hosts.size(), 1, 8);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        int capacity = Utils.expandCapacity(hosts.size());
        LinkedHashMap futures = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Object item : hosts) {
            String host = (String) item;
            futures.put(item, pool.submit(new PingTask(host)));
        }
        ArrayList pairs = new ArrayList();
        for (Object item : futures.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String host = (String) entry.getKey();
            Future future = (Future) entry.getValue();
            Integer ms;
            try {
                // Waits up to 6 s on each future in turn; a timeout, a failure or a null result
                // leaves that host out of the map.
                ms = (Integer) future.get(6L, TimeUnit.SECONDS);
            } catch (Throwable t) {
                ms = null;
            }
            Pair pair = ms != null ? new Pair(host, ms) : null;
            if (pair != null) {
                pairs.add(pair);
            }
        }
        Map local = Collections.emptyMap();
        // One result becomes a singleton map, none keeps the empty map, and more fill a
        // LinkedHashMap in ping order.
        switch (pairs.size()) {
            case 1:
                Pair pair = (Pair) pairs.get(0);
                local = Collections.singletonMap(pair.getFirst(), pair.getSecond());
                break;
            default:
                if (!(pairs.size() == 0)) {
                    local = new LinkedHashMap(Utils.expandCapacity(pairs.size()));
                    for (Object item : pairs) {
                        Pair pair2 = (Pair) item;
                        local.put(pair2.getFirst(), pair2.getSecond());
                    }
                }
                break;
        }
        // Interrupts pings still running after the waits, so the pool's threads do not outlive the
        // call.
        pool.shutdownNow();
        latencies = local;
        Relays r2 = relays;
        if (r2 != null) {
            relayEntries = Utils.mergeRelays(r2, latencies);
        }
    }

    /**
     * Blocks while it waits for handshakes, so it must run off the main thread. isBackground
     * decides what a failure does: background calls back off and keep should_connect, user calls
     * clear it.
     */
    public static final void connect(boolean isBackground, boolean useCachedList) {
        ((SharedPreferences) store.data).edit().putBoolean("should_connect", true).apply();
        state = ConnectingState.INSTANCE;
        notifyListeners();
        TunnelState result;
        try {
            Connected connected = connectToRelay(useCachedList);
            connectedAt = System.currentTimeMillis();
            retryCount = 0;
            retryAfter = 0;
            result = connected;
        } catch (Exception e) {
            try {
                // After any failure the tunnel goes down, so a half-applied config does not stay
                // up; errors from this call are ignored.
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Throwable t) {
            }
            if (isBackground) {
                retryCount++;
                // Starts at 30 s and doubles per failure, with the exponent capped at 5:
                // retryCount 1 gives 60 s, 3 gives 240 s and 5 gives 960 s, which the next line
                // cuts to 600 s.
                long delay = 30000 * (1L << Utils.coerceIn(retryCount, 0, 5));
                retryAfter = System.currentTimeMillis() + (delay > 600000 ?
                        600000 : delay);
            } else {
                ((SharedPreferences) store.data).edit().putBoolean("should_connect", false).apply();
            }
            String message = e.getMessage();
            result = new ErrorResult(message != null ? message : "Could not connect.");
        }
        state = result;
        notifyListeners();
        if (((SharedPreferences) store.data).getBoolean("should_connect", false)) {
            // Only one repeating task exists at a time, and it stays until checkTunnel cancels it.
            if (reconnectTask == null) {
                reconnectTask = scheduler.scheduleWithFixedDelay(new ControllerTask(1), 30000, 30000,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    public static final boolean isActive() {
        return ((SharedPreferences) store.data).getBoolean("active", false);
    }

    /**
     * Stops the repeating task once the tunnel is no longer wanted or is disconnected. Otherwise
     * it may call connect, which blocks the calling thread.
     */
    public static final void checkTunnel() {
        TunnelState s = state;
        if (!((SharedPreferences) store.data).getBoolean("should_connect", false) ||
                (s instanceof DisconnectedState)) {
            if (reconnectTask != null) {
                reconnectTask.cancel(false);
            }
            reconnectTask = null;
            return;
        }
        long now = System.currentTimeMillis();
        if (s instanceof Connected) {
            // Rotate the device key when it is due; reconnecting applies the new one.
            // After a failed try, wait an hour before the next.
            if (now >= keyRetryAfter) {
                StoredDevice device = store.getDevice();
                if (device != null) {
                    long time = device.rotatedAt;
                    boolean hasPending = device.pendingPrivateKey != null;
                    // 86400000 * 4 is four days in ms (345,600,000), which still fits in an int
                    // before the widening to long.
                    if (hasPending || now - time >= (long)(86400000 * 4)) {
                        String accountNumber = store.getAccountNumber();
                        if (accountNumber != null) {
                            KeyResult key = rotateKey(accountNumber);
                            // Both outcomes need a full reconnect: DoneState to apply the new key,
                            // and KeyUnchanged after a 404 so that connectToRelay registers a new
                            // device.
                            if (key instanceof DoneState || key.equals(KeyUnchanged.INSTANCE)) {
                                connect(true, false);
                                return;
                            }
                            if (key.equals(KeyRevoked.INSTANCE) || (key instanceof FailedState)) {
                                keyRetryAfter = now + 3600000;
                            } else {
                                throw new NoWhenBranchMatchedException();
                            }
                        }
                    }
                }
            }
            String k = ((Connected) s).relay.publicKey;
            Key key2;
            try {
                key2 = Key.fromBase64(k);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
            long handshake = getLatestHandshake(key2);
            // A zero handshake means the backend reported none, so the age is measured from
            // connectedAt instead.
            long time2 = handshake <= 0L ? connectedAt : handshake;
            // Action 2 when the last handshake is over 180 s old; action 3 when it is fresh but
            // the session has no pre-shared key and pskDeadline has passed; otherwise 1. Example:
            // a handshake 200 s ago gives action 2, which reconnects with the cached device and
            // list.
            int action = (now - time2 > 180000) ? 2 :
                    (!((Connected) s).quantum && now >= pskDeadline) ? 3 : 1;
            switch (action - 1) {
                case 0:
                    return;
                case 1:
                    // Stale handshake: reconnect with the stored device and the cached relay list,
                    // skipping the server calls.
                    connect(true, true);
                    return;
                case 2:
                    // Full reconnect that also refetches the list; needsPsk will be true there, so
                    // the upgrade is tried again.
                    connect(true, false);
                    return;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else if (s instanceof ErrorResult) {
            // After a failed background connect, waits until the backoff set by connect has
            // passed.
            if (now >= retryAfter) {
                connect(true, false);
                return;
            }
            return;
        }
    }

    /**
     * Returns the peer's latest handshake in epoch ms, or 0 when the backend has no stats for that
     * key or the call fails.
     */
    public static final long getLatestHandshake(Key key) {
        Long handshake;
        try {
            Statistics.PeerStats peerStats = backend.getStatistics(tunnel).peer(key);
            handshake = peerStats != null ? Long.valueOf(peerStats.latestHandshakeEpochMillis()) :
                    null;
        } catch (Throwable th) {
            handshake = null;
        }
        Long l = handshake;
        return l != null ? l.longValue() : 0L;
    }

    /**
     * Uses device.pendingPrivateKey when it is set and otherwise generates a fresh private key;
     * the server receives the public key derived from it.
     */
    public static final KeyResult rotateKey(String accountNumber) {
        StoredDevice device = store.getDevice();
        if (device == null) return KeyUnchanged.INSTANCE;
        String privateKey = device.pendingPrivateKey;
        String privateKey2 = privateKey != null ?
                privateKey : new KeyPair().getPrivateKey().toBase64();
        String publicKey;
        try {
            publicKey = new KeyPair(Key.fromBase64(privateKey2)).getPublicKey().toBase64();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        // The chosen key is saved with the device before the update request is sent.
        store.saveDevice(StoredDevice.copy(device, null, 0L, privateKey2, 31));
        try {
            if (false) {
                throw (RelayException) null;
            }
            if (false) {
                throw (NetworkException) null;
            }
            api.updateDevice(accountNumber, device.id, publicKey);
            // On success privateKey2 is stored with the current time and returned inside
            // DoneState.
            KeyResult result3 = new DoneState(StoredDevice.copy(device, privateKey2,
                    System.currentTimeMillis(), null, 13));
            store.saveDevice(((DoneState) result3).device);
            return result3;
        } catch (RelayException re) {
            KeyResult result4;
            // A 404 means the server no longer knows this device: the local device is deleted and
            // KeyUnchanged is returned, so the next connect registers a new one.
            if (re.code == 404) {
                store.saveDevice(null);
                result4 = KeyUnchanged.INSTANCE;
            } else {
                store.saveDevice(StoredDevice.copy(device, null, 0L, null, 31));
                String message = re.getMessage();
                result4 = new FailedState(message != null ?
                        message : "Could not change the key.");
            }
            return result4;
        } catch (NetworkException e) {
            // A network failure is reported as KeyRevoked; connectToRelay then keeps the stored
            // device, and checkTunnel waits an hour.
            return KeyRevoked.INSTANCE;
        }
    }

    /**
     * Order of work: require an account, settle on a device, refresh the list unless useCachedList
     * is set, choose a relay, then try each usable private key on each port until a handshake
     * arrives. Every failure is thrown with a message that connect shows.
     */
    public static final Connected connectToRelay(boolean useCachedList) {
        try {
            String accountNumber = store.getAccountNumber();
            if (accountNumber == null) throw new IllegalStateException("Log in first.");
            StoredDevice device = store.getDevice();
            StoredDevice device2 = null;
            // With useCachedList set, any existing device is used without the age check or the
            // server lookups.
            if (useCachedList && device != null) {
                device2 = device;
            } else {
                StoredDevice device3 = store.getDevice();
                if (device3 != null) {
                    long time = device3.rotatedAt;
                    boolean hasPending = device3.pendingPrivateKey != null;
                    long now = System.currentTimeMillis();
                    boolean needsNewKey = hasPending || now - time >= (long)(86400000 * 4);
                    if (!needsNewKey) {
                        String id = device3.id;
                        boolean gone;
                        try {
                            List deviceIds = api.getAccount(accountNumber).deviceIds;
                            // A device counts as gone only when the account lists device ids and
                            // this id is not among them; a failed lookup keeps the device.
                            gone = deviceIds != null && !deviceIds.contains(id);
                        } catch (Exception e) {
                            gone = false;
                        }
                        if (!gone) {
                            device2 = device3;
                        } else {
                            store.saveDevice(null);
                        }
                    } else {
                        KeyResult key = rotateKey(accountNumber);
                        if (key instanceof DoneState) {
                            device2 = ((DoneState) key).device;
                        } else if (!key.equals(KeyUnchanged.INSTANCE)) {
                            if (!key.equals(KeyRevoked.INSTANCE)) {
                                if (key instanceof FailedState) {
                                    throw new IllegalStateException(((FailedState) key).message);
                                }
                                throw new NoWhenBranchMatchedException();
                            }
                            StoredDevice current = store.getDevice();
                            // On KeyRevoked the device is read again from the store, since
                            // rotateKey saved it before its request, and falls back to device3.
                            device2 = current != null ? current : device3;
                        }
                    }
                }
            }
            StoredDevice device4 = device2;
            // No usable device: a new public key is registered with the account, and the returned
            // id and addresses are stored with the private key.
            if (device4 == null) {
                KeyPair keys = new KeyPair();
                Device registered;
                try {
                    if (false) {
                        throw (RelayException) null;
                    }
                    if (false) {
                        throw (NetworkException) null;
                    }
                    registered = api.registerDevice(accountNumber,
                            keys.getPublicKey().toBase64());
                } catch (RelayException e2) {
                    throw new IllegalStateException(e2.getMessage());
                } catch (NetworkException e3) {
                    throw new IllegalStateException("Can't reach Northwind. Check your connection.");
                }
                Device d = registered;
                StoredDevice stored = new StoredDevice(d.id, keys.getPrivateKey().toBase64(), d.ipv4,
                        d.ipv6, System.currentTimeMillis(), null);
                store.saveDevice(stored);
                device4 = stored;
            }
            StoredDevice device5 = device4;
            // On a NetworkException, a cached list lets the connect go on with that list; with no
            // list it aborts.
            if (!useCachedList) {
                try {
                    if (false) {
                        throw (NetworkException) null;
                    }
                    if (false) {
                        throw (RelayException) null;
                    }
                    saveRelays(Utils.parseRelayList(api.sendAuthorized(accountNumber, "GET",
                            "/api/v1/relays", null)));
                } catch (NetworkException e4) {
                    if (relays == null) {
                        throw new IllegalStateException("Can't reach Northwind. Check your connection.");
                    }
                } catch (RelayException e5) {
                    // A 402 marks the account inactive, which also stops refreshRelays, before the
                    // connect fails.
                    if (e5.code == 402) {
                        ((SharedPreferences) store.data).edit().putBoolean("active", false).apply();
                    }
                    throw new IllegalStateException(e5.getMessage());
                }
            }
            Relays relays2 = relays;
            if (relays2 == null) throw new IllegalStateException("No server list.");
            String country = ((SharedPreferences) store.data).getString("country", null);
            Map latency = latencies;
            // Seconds since the epoch, used to spread picks among the relays of the chosen
            // country.
            long seed = System.currentTimeMillis() / 1000;
            ArrayList source = relays2.relays;
            // A saved country that no relay is in counts as no choice.
            if (country != null) {
                boolean known = false;
                for (Object item : source) {
                    if (((Relay) item).countryCode.equals(country)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    country = null;
                }
            }
            ArrayList candidates = new ArrayList();
            for (Object item : source) {
                Relay r = (Relay) item;
                if (r.online && (country == null || r.countryCode.equals(country))) {
                    candidates.add(r);
                }
            }
            Relay relay;
            if (candidates.isEmpty()) {
                relay = null;
            } else if (country != null) {
                // Example: 3 candidates with seed 1,000,000,001 give index 1,000,000,001 % 3 = 2;
                // the pick can change every second.
                relay = (Relay) candidates.get((int) (seed % candidates.size()));
            } else {
                // Without a country, take the relay with the lowest measured latency.
                Iterator iterator = candidates.iterator();
                Object best;
                if (!iterator.hasNext()) {
                    best = null;
                } else {
                    best = iterator.next();
                    // Hosts with no ping result count as Integer.MAX_VALUE, and the strict
                    // comparison keeps the earlier relay on ties, so with no latencies at all the
                    // first online relay wins. Example: latencies {a:40, b:25} over [a, b, c] pick
                    // b.
                    if (iterator.hasNext()) {
                        Integer bestLatency = (Integer) latency.get(((Relay) best).host);
                        int bestMs = bestLatency != null ? bestLatency : Integer.MAX_VALUE;
                        do {
                            Object next = iterator.next();
                            Integer nextLatency = (Integer) latency.get(((Relay) next).host);
                            int nextMs = nextLatency != null ? nextLatency : Integer.MAX_VALUE;
                            if (bestMs > nextMs) {
                                best = next;
                                bestMs = nextMs;
                            }
                        } while (iterator.hasNext());
                    }
                }
                relay = (Relay) best;
            }
            if (relay == null) throw new IllegalStateException("No server available in this country right now.");
            Key key2 = Key.fromBase64(relay.publicKey);
            // Once pskDeadline has passed, the tunnel first comes up in open-only form so the key
            // exchange can run, and bringUpTunnel then replaces the config.
            boolean needsPsk = System.currentTimeMillis() >= pskDeadline;
            connecting = true;
            try {
                String[] privateKeys = new String[]{
                        device5.privateKey,
                        device5.pendingPrivateKey
                };
                ArrayList usableKeys = new ArrayList();
                // The current key comes first and the pending key second, so the pending key is
                // tried only when the current one gets no handshake.
                for (int i = 0; i < 2; i++) {
                    String privateKey = privateKeys[i];
                    if (privateKey != null) {
                        usableKeys.add(privateKey);
                    }
                }
                for (Object keyItem : usableKeys) {
                    String pending = (String) keyItem;
                    ArrayList ports = Utils.buildPortList(relay);
                    for (Object portItem : ports) {
                        int port = ((Number) portItem).intValue();
                        // With needsPsk true this config routes only the relay's inner address;
                        // otherwise it is already the final full-route config.
                        Config config = buildConfig(pending, device5, relay, port, relays2, (Pair) null, needsPsk);
                        backend.setState(tunnel, Tunnel.State.UP, config);
                        // A since of 0 accepts any handshake the backend has recorded.
                        if (waitForHandshake(key2, 0L)) {
                            // A handshake with the pending key shows the server already has it, so
                            // the key becomes the current one and is saved with the time.
                            if (!pending.equals(device5.privateKey)) {
                                device5 = StoredDevice.copy(device5, pending, System.currentTimeMillis(), null, 13);
                                store.saveDevice(device5);
                            }
                            // Tried only when needsPsk is true; a throw from bringUpTunnel
                            // propagates and fails the connect.
                            boolean quantum = needsPsk && bringUpTunnel(device5, relay, port, relays2, key2);
                            return new Connected(relay, System.currentTimeMillis(), quantum);
                        }
                    }
                }
            } finally {
                connecting = false;
            }
            // Reached when no key on any port got a handshake within its 5 s wait.
            backend.setState(tunnel, Tunnel.State.DOWN, null);
            throw new IllegalStateException("The server did not answer. Try another country.");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs after the open-only tunnel is up. If the key exchange succeeds, the config gets the
     * returned key pair and pre-shared key; if not, it keeps the device key with none. Either way
     * it switches to full routes and needs a handshake newer than baseline. Returns whether the
     * session has the pre-shared key.
     */
    public static final boolean bringUpTunnel(StoredDevice device, Relay relay, int port, Relays relays2, Key peerKey) {
        try {
            Pair exchanged = null;
            try {
                exchanged = KeyExchange.handshake();
            } catch (Exception ex) {
            }
            Pair quantum = exchanged;
            if (quantum == null) {
                // A failed exchange delays the next try by two minutes through pskDeadline, which
                // both checkTunnel and connectToRelay read.
                pskDeadline = System.currentTimeMillis() + 120000;
            }
            // Taken before the new config goes up, so only a handshake made under that config
            // counts.
            long baseline = System.currentTimeMillis();
            backend.setState(tunnel, Tunnel.State.UP, buildConfig(device.privateKey, device, relay, port,
                    relays2, quantum, false));
            if (!waitForHandshake(peerKey, baseline)) {
                throw new IllegalStateException("The quantum-resistant connection did not complete. Try again.");
            }
            return quantum != null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Polls every 250 ms for up to 5 s, about 20 rounds, for a handshake later than since. An
     * interruption during the sleep is rethrown unchecked.
     */
    public static final boolean waitForHandshake(Key peerKey, long since) {
        try {
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                if (getLatestHandshake(peerKey) > since) {
                    return true;
                }
                // An empty packet into the tunnel makes WireGuard start a handshake.
                try {
                    // Probe failures are swallowed and the loop keeps polling.
                    DatagramSocket probe = new DatagramSocket();
                    try {
                        InetAddress address = InetAddress.getByName(System.getProperty("dordeno.gateway", "10.64.0.1"));
                        probe.send(new DatagramPacket(new byte[0], 0, address, 9));
                    } catch (Throwable th) {
                        Utils.closeFinally(probe, th);
                        throw th;
                    }
                    probe.close();
                } catch (Throwable t) {
                }
                Thread.sleep(250);
            }
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * With openOnly set it builds the narrow config used before the key exchange; otherwise it
     * routes everything. A non-null quantum supplies both the interface key pair and the
     * pre-shared key, and privateKeyBase64 is then not used.
     */
    public static final Config buildConfig(String privateKeyBase64, StoredDevice device, Relay relay, int port, Relays relays2, Pair quantum, boolean openOnly) {
        try {
            List dnsPlan;
            String dnsV4 = relays2.dnsV4;
            String blockingV6 = relays2.blockingV6;
            String blockingV4 = relays2.blockingV4;
            String dnsV6 = relays2.dnsV6;
            if (openOnly) {
                List list2;
                // Blocking DNS is used only when "block_ads" is on and both blocking addresses are
                // known; otherwise the plain pair.
                if (((SharedPreferences) store.data).getBoolean("block_ads", false) &&
                        blockingV4 != null && blockingV6 != null) {
                    list2 = Arrays.asList(blockingV4, blockingV6);
                } else {
                    list2 = Arrays.asList(dnsV4, dnsV6);
                }
                ArrayList result = new ArrayList();
                for (Object item : list2) {
                    // In open-only mode the one routed in-tunnel address is removed from the DNS
                    // servers.
                    if (!"10.64.0.1".equals(item)) {
                        result.add(item);
                    }
                }
                dnsPlan = result;
                if (result.isEmpty()) {
                    dnsPlan = Utils.toSingletonList(dnsV6);
                }
            } else {
                if (((SharedPreferences) store.data).getBoolean("block_ads", false) &&
                        blockingV4 != null && blockingV6 != null) {
                    dnsPlan = Arrays.asList(blockingV4, blockingV6);
                } else {
                    dnsPlan = Arrays.asList(dnsV4, dnsV6);
                }
            }
            Interface.Builder interfaceBuilder = new Interface.Builder().
                    setKeyPair(quantum != null ? (KeyPair) quantum.getFirst() : new KeyPair(Key.fromBase64(privateKeyBase64))).
                    addAddress(InetNetwork.parse(device.ipv4)).
                    addAddress(InetNetwork.parse(device.ipv6));
            for (Object item : dnsPlan) {
                interfaceBuilder.addDnsServer(InetAddress.getByName((String) item));
            }
            Interface iface = interfaceBuilder.build();
            Peer.Builder peerBuilder = new Peer.Builder().
                    setPublicKey(Key.fromBase64(relay.publicKey)).
                    setEndpoint(InetEndpoint.parse(relay.host + ":" + port));
            if (openOnly) {
                peerBuilder.addAllowedIp(InetNetwork.parse("10.64.0.1/32"));
            } else {
                peerBuilder.addAllowedIp(InetNetwork.parse("0.0.0.0/0"));
                peerBuilder.addAllowedIp(InetNetwork.parse("::/0"));
            }
            // A keepalive every 25 s keeps traffic flowing, so handshakes keep renewing while the
            // tunnel is idle.
            peerBuilder.setPersistentKeepalive(25);
            if (quantum != null) {
                peerBuilder.setPreSharedKey((Key) quantum.getSecond());
            }
            Peer peer = peerBuilder.build();
            Config.Builder configBuilder = new Config.Builder().setInterface(iface).addPeer(peer);
            if (openOnly) {
                // A peer with a throwaway key holds all other routes, so only 10.64.0.1 goes to the relay.
                Peer decoy = new Peer.Builder().
                    setPublicKey(new KeyPair().getPublicKey()).
                    addAllowedIp(InetNetwork.parse("0.0.0.0/0")).
                    addAllowedIp(InetNetwork.parse("::/0")).
                    build();
                configBuilder.addPeer(decoy);
            }
            Config config = configBuilder.build();
            return config;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it, as Kotlin code does with checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
