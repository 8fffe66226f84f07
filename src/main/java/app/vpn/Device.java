/*
 * Immutable value for a device id and two address strings, with equality, hashing and text form
 * over all three fields.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class Device {
    public final String id;
    public final String ipv4;
    public final String ipv6;

    public Device(String id, String ipv4, String ipv6) {
        this.id = id;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Device)) {
            return false;
        }
        Device that = (Device) other;
        if (!Intrinsics.areEqual(this.id, that.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ipv4, that.ipv4)) {
            return false;
        }
        return Intrinsics.areEqual(this.ipv6, that.ipv6);
    }

    public final int hashCode() {
        // Folds id, ipv4 and ipv6 with multiplier 31, in the order equals compares them; each is
        // dereferenced, so none may be null when hashing.
        int c1 = this.id.hashCode() * 31;
        int c2 = ((c1 + this.ipv4.hashCode()) * 31) + this.ipv6.hashCode();
        return c2;
    }

    public final String toString() {
        return "Device(id=" + this.id + ", ipv4=" + this.ipv4 + ", ipv6=" + this.ipv6 + ")";
    }
}
