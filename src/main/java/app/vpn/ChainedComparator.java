/*
 * Builds tie-breaking sort orders for Pair values whose second value is a Country. Mode 0 wraps a
 * PairComparator and breaks ties by putting online countries first. Any other mode wraps a
 * ChainedComparator and then breaks ties by lowest latency.
 */
package app.vpn;

import kotlin.Pair;
import app.wireguard.util.Utils;

import java.util.Comparator;

public final class ChainedComparator implements Comparator {
    public final int mode;
    /**
     * Must be a PairComparator for mode 0 and a ChainedComparator otherwise, or compare fails with
     * a cast error.
     */
    public final Comparator base;

    public ChainedComparator(Comparator comparator, int i) {
        this.mode = i;
        this.base = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (mode) {
            case 0: {
                int compare = ((PairComparator) this.base).compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                // Negating online makes online countries (false) sort before offline ones (true).
                return Utils.compareNullable(Boolean.valueOf(!((Country) ((Pair) obj).getSecond()).online), Boolean.valueOf(!((Country) ((Pair) obj2).getSecond()).online));
            }
            default: {
                int compare = ((ChainedComparator) this.base).compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                Country country = (Country) ((Pair) obj).getSecond();
                Integer num = country.latencyMs;
                Integer num2 = num;
                if (num == null) {
                    // A missing latency counts as Integer.MAX_VALUE, so unmeasured countries sort
                    // last: 40 ms against null puts the 40 ms country first.
                    num2 = Integer.MAX_VALUE;
                }
                Integer otherLatency = ((Country) ((Pair) obj2).getSecond()).latencyMs;
                Integer num3 = otherLatency;
                if (otherLatency == null) {
                    num3 = Integer.MAX_VALUE;
                }
                return Utils.compareNullable(num2, num3);
            }
        }
    }
}
