/*
 * Orders Pair objects by their first value, or Country objects by name, as mode decides; nulls
 * are handled by Utils.compareNullable.
 */
package app.vpn;

import kotlin.Pair;
import app.wireguard.util.Utils;

import java.util.Comparator;

public final class PairComparator implements Comparator {
    /**
     * 0 compares entries; any other value compares countries.
     */
    public final int mode;

    public PairComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object o1, Object o2) {
        switch (mode) {
            case 0:
                return Utils.compareNullable((Comparable) ((Pair) o1).getFirst(), (Comparable) ((Pair) o2).getFirst());
            default:
                return Utils.compareNullable(((Country) o1).name, ((Country) o2).name);
        }
    }
}
