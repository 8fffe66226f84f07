/*
 * Maps a country code to an int color value, case-insensitively. A fixed table covers seven codes,
 * and any other code picks from an eight-entry fallback list by the sum of its characters, so the
 * same code always gets the same value. colorIfGermany separately returns one of two constants
 * depending on whether the code is DE.
 */
package app.vpn;

import app.wireguard.util.Utils;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public abstract class CountryColors {

    /**
     * Built from the pairs in declaration order. Keys are upper-case, so lookups must
     * upper-case their input first.
     */
    public static final LinkedHashMap countryColors;

    /**
     * Holds eight entries. colorForCountry indexes it modulo its size, so the list must never be
     * empty.
     */
    public static final List fallbackColors;

    static {
        Pair[] keyValues = new Pair[7];
        keyValues[0] = new Pair("FR", Long.valueOf(4293080111L));
        keyValues[1] = new Pair("NL", Long.valueOf(4280246223L));
        keyValues[2] = new Pair("DE", Long.valueOf(4294095360L));
        keyValues[3] = new Pair("GB", Long.valueOf(4279277132L));
        keyValues[4] = new Pair("TR", Long.valueOf(4287252182L));
        keyValues[5] = new Pair("US", Long.valueOf(4293947930L));
        keyValues[6] = new Pair("HK", Long.valueOf(4278231216L));
        LinkedHashMap map = new LinkedHashMap<>(Utils.expandCapacity(7));
        for (int i3 = 0; i3 < 7; i3++) {
            Pair keyValue = keyValues[i3];
            map.put(keyValue.getFirst(), keyValue.getSecond());
        }
        countryColors = map;
        fallbackColors = Arrays.asList(new Long[]{4290910299L, 4284301367L, 4281944491L, 4278225275L,
                4286362434L, 4285353025L, 4292352864L, 4283723386L});
    }

    /**
     * The parameter must not be null (checkNotNullParameter enforces this). Upper-casing with
     * Locale.ROOT keeps the result independent of the device language.
     */
    public static int colorForCountry(String str) {
        int iLongValue;
        Intrinsics.checkNotNullParameter(str, "code");
        String upperCase = str.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        Long l3 = (Long) countryColors.get(upperCase);
        if (l3 != null) {
            // The long is narrowed to int by keeping its low 32 bits, so values above
            // Integer.MAX_VALUE become negative ints.
            iLongValue = (int) l3.longValue();
        } else {
            // Unknown codes pick a palette color from the sum of their characters
            String lowerCase = upperCase.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            int iCharAt = 0;
            for (int i3 = 0;
                    i3 < lowerCase.length();
                    i3++) {
                iCharAt += lowerCase.charAt(i3);
            }
            List list = fallbackColors;
            // For example, "it" sums to 105 + 116 = 221, and 221 % 8 = 5 picks the sixth entry. An
            // empty code sums to 0 and picks the first.
            iLongValue = (int) ((Number) list.get(iCharAt % list.size())).longValue();
        }
        return iLongValue;
    }

    public static int colorIfGermany(String str) {
        Intrinsics.checkNotNullParameter(str, "code");
        String upperCase = str.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        // Dark color for DE, white otherwise
        return Intrinsics.areEqual(upperCase, "DE") ? 0xFF141414 : -1;
    }
}
