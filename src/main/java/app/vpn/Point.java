/*
 * Immutable value of four BigInteger coordinates x, y, z and t, with equality, hashing and text
 * form over all four.
 */
package app.vpn;

import java.math.BigInteger;
import kotlin.jvm.internal.Intrinsics;

public final class Point {
    public final BigInteger x;
    public final BigInteger y;
    public final BigInteger z;
    public final BigInteger t;

    /**
     * Stores the references as given; BigInteger is immutable, so a caller holding them cannot
     * change the point.
     */
    public Point(BigInteger x, BigInteger y, BigInteger z, BigInteger t) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.t = t;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Point)) {
            return false;
        }
        Point that = (Point) other;
        if (!Intrinsics.areEqual(this.x, that.x)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.y, that.y)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.z, that.z)) {
            return false;
        }
        return Intrinsics.areEqual(this.t, that.t);
    }

    public final int hashCode() {
        // Folds x, y, z and t in order with multiplier 31; every coordinate is dereferenced, so
        // all four must be non-null to hash.
        int c1 = this.x.hashCode() * 31;
        int c2 = ((((c1 + this.y.hashCode()) * 31) + this.z.hashCode()) * 31) + this.t.hashCode();
        return c2;
    }

    public final String toString() {
        return "Point(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ", t=" + this.t + ")";
    }
}
