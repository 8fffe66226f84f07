/*
 * A set kept as parallel arrays: keys holds the entries' hashes sorted ascending and values the
 * entries, both valid up to size. Utils.findSortedIndex searches it.
 */
package app.wireguard.util;

public final class HashArraySet {
    public int size;
    public int[] keys;
    public Object[] values;
}
