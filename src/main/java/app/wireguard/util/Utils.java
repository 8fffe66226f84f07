/*
 * Static helpers for a VPN client. They cover byte-array copying, zeroing and little-endian
 * int/long encoding; index and range checks; closing a resource without losing an earlier
 * exception; parsing relay-list and update-manifest JSON; folding relays into one sorted entry per
 * country; extracting the native library from the installed APKs; reading ping output; and sizing
 * and searching hash tables. The class holds no state, so each method works alone. The few
 * internal links are: parseRelayList walks indices from intRangeOf, buildPortList starts from
 * toSingletonList, and readLongLE is built on readIntLE. Both JSON parsers rethrow every failure
 * through sneakyThrow.
 */
package app.wireguard.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import kotlin.collections.CollectionsKt;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.bouncycastle.crypto.params.MLKEMParameters;

import kotlin.jvm.internal.Intrinsics;
import platform.JvmVersion;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import reflect.SuppressedAccess;
import regex.MatchGroups;
import regex.MatchResult;
import app.vpn.Country;
import app.vpn.PairComparator;
import app.vpn.Relay;
import app.vpn.Relays;
import app.vpn.UpdateManifest;

public abstract class Utils {

    public Utils(MLKEMParameters kemVariant) {
    }

    /**
     * The bounds test runs before the ordering test, so (2, 5, 4) throws IndexOutOfBoundsException
     * and only an in-bounds reversed pair such as (3, 2, 4) throws IllegalArgumentException.
     */
    public static void checkFromToIndex(final int fromIndex, final int toIndex, final int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Null is ignored. The array is overwritten in place, so every holder of the same reference
     * sees zeros afterwards.
     */
    public static void zeroize(final byte[] a) {
        if (a != null) {
            Arrays.fill(a, (byte) 0);
        }
    }

    public static byte[] cloneBytes(final byte[] original) {
        return original == null ? null : original.clone();
    }

    /**
     * With no prior cause, a failure from close propagates normally. With a cause, the close
     * failure is attached to it as suppressed and swallowed, so the caller can rethrow the
     * original. The identity check skips the case where close rethrew the cause itself, since a
     * throwable cannot suppress itself.
     */
    public static final void closeFinally(final Closeable closeable, final Throwable cause)
            throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
        } else {
            try {
                closeable.close();
            } catch (Throwable closeException) {
                if (cause != closeException) {
                    Integer sdkVersion = JvmVersion.version;
                    // When the version is below 19 and the reflected method is unavailable, the
                    // close exception is dropped. A null version falls through to the direct
                    // addSuppressed call.
                    if (sdkVersion != null && sdkVersion.intValue() < 19) {
                        // Older platforms only reach addSuppressed through reflection
                        Method addSuppressed = SuppressedAccess.addSuppressed;
                        if (addSuppressed != null) {
                            addSuppressed.invoke(cause, closeException);
                        }
                        return;
                    }
                    cause.addSuppressed(closeException);
                }
            }
        }
    }

    /**
     * Worked cases: (15, 0, 10) gives 10 and (-3, 0, 10) gives 0. A range with min above max
     * throws even when the value would have fit.
     */
    public static int coerceIn(final int value, final int minimumValue, final int maximumValue) {
        if (minimumValue > maximumValue)
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        if (value < minimumValue) return minimumValue;
        if (value > maximumValue) return maximumValue;
        return value;
    }

    /**
     * Nulls order before every non-null value. The identity test also covers two nulls.
     */
    public static int compareNullable(final Comparable a, final Comparable b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;

        return a.compareTo(b);
    }

    /**
     * Copies original[start, end) into a new array of length end - start. If end runs past the
     * original, the tail stays zero. For example, a 4-byte original with start 2 and end 6 copies
     * 2 bytes and pads with 2 zeros.
     */
    public static byte[] copyRange(final int start, final int end, final byte[] original) {
        int length = end - start;
        if (length < 0) {
            throw new IllegalArgumentException(start + " > " + end);
        }

        byte[] c = new byte[length];

        System.arraycopy(original, start, c, 0, Math.min(original.length - start, length));
        return c;
    }

    /**
     * Checks only the upper bound; a negative toIndex passes.
     */
    public static final void checkToIndex(final int toIndex, final int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    /**
     * Groups relays by country code, keeping first-seen order. Each country keeps the code and
     * name of its first relay, is online if any of its relays is online, and takes the lowest
     * non-null latency found by host name. For example, relays de(offline, 40), de(online, no
     * latency), de(online, 25) merge into one online de entry with 25.
     */
    public static final List<Country> mergeRelays(final Relays relays, final Map<String, Integer> latency) {
        Intrinsics.checkNotNullParameter(relays, "relays");
        Intrinsics.checkNotNullParameter(latency, "latency");
        Map<String, Country> hashMap = new LinkedHashMap<>();
        ArrayList relayList = relays.relays;
        int size = relayList.size();
        int index = 0;
        while (index < size) {
            Relay relay = (Relay) relayList.get(index);
            index++;
            String hostName = relay.host;
            boolean relayOnline = relay.online;
            String countryCode = relay.countryCode;
            Integer ping = (Integer) latency.get(hostName);
            Country existing = hashMap.get(countryCode);
            Country country;
            if (existing == null) {
                // The first relay of a country seeds the entry, and its latency may be null until
                // a later relay supplies one.
                country = new Country(countryCode, relay.countryName, relayOnline, ping);
            } else {
                // Keep the lowest known latency of the country's relays
                Integer[] pings = new Integer[]{existing.latencyMs, ping};
                List<Integer> knownPings = new ArrayList<>();
                for (int i = 0; i < 2; i++) {
                    Integer candidate = pings[i];
                    if (candidate != null) {
                        knownPings.add(candidate);
                    }
                }
                Iterator<Integer> iterator = knownPings.iterator();
                Integer bestPing;
                if (iterator.hasNext()) {
                    Integer minValue = iterator.next();
                    while (iterator.hasNext()) {
                        Integer otherValue = iterator.next();
                        // With a single known value the loop never runs, so that value is kept.
                        // With none, bestPing stays null and the country's latency remains
                        // unknown.
                        if (minValue.compareTo(otherValue) > 0) {
                            minValue = otherValue;
                        }
                    }
                    bestPing = minValue;
                } else {
                    bestPing = null;
                }
                boolean online = existing.online || relayOnline;
                country = new Country(existing.code, existing.name, online, bestPing);
            }
            hashMap.put(countryCode, country);
        }
        Collection values = hashMap.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        // The merged entries are returned as a new list sorted by a PairComparator built with 1.
        return CollectionsKt.sortedWith(values, new PairComparator(1));
    }

    /**
     * Searches the base APK and any split APKs for lib/<abi>/ plus the platform library name for
     * wg-go. Because the ABI loop is outside, Build.SUPPORTED_ABIS preference order decides which
     * ABI wins across all APKs. The first hit overwrites outputSo and returns true; false means no
     * APK held the library for any ABI.
     */
    public static boolean extractNativeLibrary(final Context context, final File outputSo) throws IOException {
        HashSet<String> apkSet = new HashSet<>();
        if (context.getApplicationInfo().sourceDir != null) {
            apkSet.add(context.getApplicationInfo().sourceDir);
        }
        if (context.getApplicationInfo().splitSourceDirs != null) {
            apkSet.addAll(Arrays.asList(context.getApplicationInfo().splitSourceDirs));
        }
        for (String abi : Build.SUPPORTED_ABIS) {
            for (String apkPath : apkSet) {
                // Each APK is opened and closed again for every ABI tried, and try-with-resources
                // closes it even on the early return.
                try (ZipFile apkFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ)) {
                    String libraryName = System.mapLibraryName("wg-go");
                    String zipEntryName = "lib" + File.separatorChar + abi + File.separatorChar + libraryName;
                    ZipEntry zipEntry = apkFile.getEntry(zipEntryName);
                    if (zipEntry == null) continue;
                    Log.d("WireGuard/SharedLibraryLoader", "Extracting apk:/" + zipEntryName + " to " + outputSo.getAbsolutePath());
                    try (FileOutputStream outputStream = new FileOutputStream(outputSo);
                         InputStream inputStream = apkFile.getInputStream(zipEntry)) {
                        byte[] buffer = new byte[32 * 1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1)
                            outputStream.write(buffer, 0, len);
                        // Flushes the written bytes to storage before true is returned.
                        outputStream.getFD().sync();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses decimal units, and Locale.US keeps a dot as the separator. For example, 999_999 gives
     * "999 KB" (integer division), 1_500_000 gives "1.5 MB", and 2_500_000_000 gives "2.50 GB".
     */
    public static final String formatSize(long bytes) {
        if (bytes < 1_000_000L) return (bytes / 1000) + " KB";
        if (bytes < 1_000_000_000L)
            return String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0);
        return String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000.0);
    }

    /**
     * keys holds entry hashes sorted ascending, parallel to values, so equal hashes sit in one
     * run. Returns the index of a value equal to key, or the bitwise complement of an insertion
     * point. For example, with keys [3,7,7,9] and hash 7, a key matching neither 7 returns ~3, the
     * slot just after that run.
     */
    public static final int findSortedIndex(HashArraySet set, Object key, int hash) {
        int size = set.size;
        // An empty set yields -1, which is ~0: insert at the front.
        if (size == 0) {
            return -1;
        }
        int i2 = -1;
        try {
            int[] keys = set.keys;
            Intrinsics.checkNotNullParameter(keys, "array");
            int low = 0;
            int high = size - 1;
            // Binary search for the hash; a miss yields the inverted insertion point
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int midValue = keys[mid];
                if (midValue < hash) {
                    low = mid + 1;
                } else if (midValue > hash) {
                    high = mid - 1;
                } else {
                    i2 = mid;
                    break;
                }
            }
            if (i2 < 0) {
                // A missed hash gives low as the insertion point. Complementing it keeps every
                // "not found" result negative, including position 0.
                i2 = ~low;
            }
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range read means keys is shorter than size, which is reported as
            // concurrent modification.
            throw new ConcurrentModificationException();
        }
        if (i2 < 0 || Intrinsics.areEqual(key, set.values[i2])) {
            return i2;
        }
        // The binary search may land anywhere inside a run of equal hashes, so the run is scanned
        // right and then left.
        int i3 = i2 + 1;
        while (i3 < size && set.keys[i3] == hash) {
            if (Intrinsics.areEqual(key, set.values[i3])) {
                return i3;
            }
            i3++;
        }
        for (int i4 = i2 - 1; i4 >= 0 && set.keys[i4] == hash; i4--) {
            if (Intrinsics.areEqual(key, set.values[i4])) {
                return i4;
            }
        }
        // When the hash exists but no value matches, i3 has stopped just past the run's right end,
        // so a new entry joins the end of that run.
        return ~i3;
    }

    /**
     * Least significant byte first: 0x12345678 becomes 78 56 34 12 at offset..offset+3.
     */
    public static void writeIntLE(final int value, final int offset, final byte[] output) {
        output[offset] = (byte) value;
        output[offset + 1] = (byte) (value >>> 8);
        output[offset + 2] = (byte) (value >>> 16);
        output[offset + 3] = (byte) (value >>> 24);
    }

    public static <T> List<T> toSingletonList(T element) {
        List<T> singletonList = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * The lower three bytes are masked to stop sign extension. The top byte needs no mask, because
     * shifting it by 24 pushes its extended sign bits out.
     */
    public static int readIntLE(final byte[] data, final int offset) {
        return  (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | (data[offset + 3] << 24);
    }

    /**
     * Each half is masked to unsigned first; otherwise a negative low int would set all 32 high
     * bits. The read spans offset..offset+7.
     */
    public static long readLongLE(final byte[] data, final int offset) {
        long low = readIntLE(data, offset) & 0xFFFFFFFFL;
        long high = readIntLE(data, offset + 4) & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    /**
     * Turns an expected element count into a table capacity for a 0.75 load factor. For example, 3
     * gives 4 + 1 = 5 and 12 gives 17. Counts below 3 just add one, negatives are returned
     * unchanged, and counts of 2^30 or more saturate at Integer.MAX_VALUE.
     */
    public static int expandCapacity(int i) {
        if (i < 0) {
            return i;
        }
        if (i < 3) {
            return i + 1;
        }
        if (i < 1073741824) {
            return (int) ((i / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * version, version_code, size, sha256 and signature are required, and a missing one throws
     * JSONException. artifact and manifest_signature use optString, so their absence does not fail
     * parsing.
     */
    public static UpdateManifest parseUpdate(final String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String artifact = obj.optString("artifact");
            Intrinsics.checkNotNullExpressionValue(artifact, "optString(...)");
            String version = obj.getString("version");
            Intrinsics.checkNotNullExpressionValue(version, "getString(...)");
            long versionCode = obj.getLong("version_code");
            long size = obj.getLong("size");
            String sha256 = obj.getString("sha256");
            Intrinsics.checkNotNullExpressionValue(sha256, "getString(...)");
            String apkSignature = obj.getString("signature");
            Intrinsics.checkNotNullExpressionValue(apkSignature, "getString(...)");
            String manifestSignature = obj.optString("manifest_signature");
            Intrinsics.checkNotNullExpressionValue(manifestSignature, "optString(...)");
            return new UpdateManifest(artifact, version, versionCode, size, sha256, apkSignature, manifestSignature);
        } catch (Throwable thrown) {
            // JSONException is checked, so it is rethrown unchanged without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * First looks for a summary of the form "= min/avg/..." and takes the second number. For
     * example, "= 10.2/23.7/40.1/5.0 ms" yields 23. Otherwise it takes the first "time=X ms"
     * reply, and null means neither matched. Fractions are truncated, and results are clamped to
     * at least 1, so "time=0.4 ms" gives 1 rather than 0.
     */
    public static final Integer parsePingTime(final String output) {
        Pattern linuxPattern = Pattern.compile("= [\\d.]+/([\\d.]+)/");
        Intrinsics.checkNotNullExpressionValue(linuxPattern, "compile(...)");
        Matcher linuxMatcher = linuxPattern.matcher(output);
        Intrinsics.checkNotNullExpressionValue(linuxMatcher, "matcher(...)");
        MatchResult linuxMatch = !linuxMatcher.find(0)
                ? null
                : new MatchResult(linuxMatcher, output);
        if (linuxMatch != null) {
            // The groups view is created on first use and cached on the match result.
            if (linuxMatch.groups == null) {
                linuxMatch.groups = new MatchGroups(linuxMatch);
            }
            MatchGroups linuxMatchGroups = (MatchGroups) linuxMatch.groups;
            Intrinsics.checkNotNull(linuxMatchGroups);
            String valueGroup = (String) linuxMatchGroups.get(1);
            return Math.max((int) Double.parseDouble(valueGroup), 1);
        } else {
            Pattern macPattern = Pattern.compile("time=([\\d.]+) ms");
            Intrinsics.checkNotNullExpressionValue(macPattern, "compile(...)");
            Matcher macMatcher = macPattern.matcher(output);
            Intrinsics.checkNotNullExpressionValue(macMatcher, "matcher(...)");
            MatchResult macMatch = !macMatcher.find(0)
                    ? null
                    : new MatchResult(macMatcher, output);
            if (macMatch != null) {
                if (macMatch.groups == null) {
                    macMatch.groups = new MatchGroups(macMatch);
                }
                MatchGroups macMatchGroups = (MatchGroups) macMatch.groups;
                Intrinsics.checkNotNull(macMatchGroups);
                String valueGroup = (String) macMatchGroups.get(1);
                return Math.max((int) Double.parseDouble(valueGroup), 1);
            } else {
                return null;
            }
        }
    }

    /**
     * The relay's port comes first, then 443 and 53 in that order, skipping a duplicate. For
     * example, port 443 gives [443, 53] and port 51820 gives [51820, 443, 53].
     */
    public static final ArrayList buildPortList(final Relay relay) {
        int port = relay.port;
        // The relay's own port first, then the fallback ports it does not already use
        List<Integer> preferredPorts = toSingletonList(port);
        Iterable<Integer> fallbackPorts = Arrays.asList(443, 53);
        List<Integer> otherPorts = new ArrayList<>();
        for (Integer candidate : fallbackPorts) {
            if (candidate.intValue() != port) {
                otherPorts.add(candidate);
            }
        }
        return (ArrayList) CollectionsKt.plus(preferredPorts, otherPorts);
    }

    /**
     * Reads 8 KB chunks until read returns -1. It never closes the reader, so closing stays with
     * the caller.
     */
    public static final String readText(final BufferedReader input) throws IOException {
        StringWriter out = new StringWriter();
        char[] buffer = new char[8192];
        int charsRead = input.read(buffer);
        while (charsRead >= 0) {
            out.write(buffer, 0, charsRead);
            charsRead = input.read(buffer);
        }
        String result = out.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    /**
     * Every relay field is read with a getter that throws, so one incomplete entry fails the whole
     * list. The dns object and both of its addresses are required, while dns_blocking may be
     * absent. Relays keep their JSON array order.
     */
    public static Relays parseRelayList(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray relaysJson = root.getJSONArray("relays");
            // A length of 0 gives the range 0..-1, so the loop body never runs and the list is
            // empty.
            IntRange indices = intRangeOf(0, relaysJson.length());
            int capacity = CollectionsKt.collectionSizeOrDefault(indices, 10);
            ArrayList relayList = new ArrayList<>(capacity);
            IntProgressionIterator it = (IntProgressionIterator) indices.iterator();
            while (it.hasNext()) {
                JSONObject relayObj = relaysJson.getJSONObject(it.nextInt());
                String name = relayObj.getString("name");
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                String countryCode = relayObj.getString("country_code");
                Intrinsics.checkNotNullExpressionValue(countryCode, "getString(...)");
                String countryName = relayObj.getString("country_name");
                Intrinsics.checkNotNullExpressionValue(countryName, "getString(...)");
                String city = relayObj.getString("city");
                Intrinsics.checkNotNullExpressionValue(city, "getString(...)");
                String host = relayObj.getString("host");
                Intrinsics.checkNotNullExpressionValue(host, "getString(...)");
                int port = relayObj.getInt("port");
                String publicKey = relayObj.getString("public_key");
                Intrinsics.checkNotNullExpressionValue(publicKey, "getString(...)");
                boolean online = relayObj.getBoolean("online");
                relayList.add(new Relay(name, countryCode, countryName, city, host, port, publicKey, online));
            }
            JSONObject dns = root.getJSONObject("dns");
            JSONObject dnsBlocking = root.optJSONObject("dns_blocking");
            String dns4 = dns.getString("ipv4");
            Intrinsics.checkNotNullExpressionValue(dns4, "getString(...)");
            String dns6 = dns.getString("ipv6");
            Intrinsics.checkNotNullExpressionValue(dns6, "getString(...)");
            // Missing or empty blocking addresses are treated as absent
            String blockingDns4 = dnsBlocking != null
                    ? dnsBlocking.optString("ipv4")
                    : null;
            // An empty optString result is folded into null, so callers test only for null.
            if (blockingDns4 != null && blockingDns4.length() <= 0) {
                blockingDns4 = null;
            }
            String blockingDns6 = dnsBlocking != null
                    ? dnsBlocking.optString("ipv6")
                    : null;
            if (blockingDns6 != null && blockingDns6.length() <= 0) {
                blockingDns6 = null;
            }
            return new Relays(relayList, dns4, dns6, blockingDns4, blockingDns6);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Converts an exclusive end to the inclusive last value, so (0, 3) covers 0..2. The guard
     * stops endExclusive - 1 from wrapping to Integer.MAX_VALUE when endExclusive is
     * Integer.MIN_VALUE.
     */
    public static IntRange intRangeOf(final int start, final int endExclusive) {
        if (endExclusive <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(start, endExclusive - 1);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable escapes unwrapped. The method never
        // returns, and its RuntimeException return type lets callers write "throw sneakyThrow(x)"
        // to satisfy flow analysis.
        throw (T) thrown;
    }
}
