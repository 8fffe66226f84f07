/*
 * Immutable value holder that pairs a relay list with the dnsV4, dnsV6, blockingV4 and blockingV6
 * strings, with equals, hashCode and toString built from all five fields.
 */
package app.vpn;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class Relays {
    /**
     * Raw ArrayList, so the element type is not checked; equals compares it with ArrayList.equals,
     * element by element in order.
     */
    public final ArrayList relays;
    public final String dnsV4;
    public final String dnsV6;
    /**
     * blockingV4 and blockingV6 may be null: hashCode counts null as 0 and equals compares them
     * through Intrinsics.areEqual, while the relay list and dns fields are dereferenced
     * directly and must be non-null.
     */
    public final String blockingV4;
    public final String blockingV6;

    public Relays(ArrayList relays, String dnsV4, String dnsV6, String blockingV4, String blockingV6) {
        this.relays = relays;
        this.dnsV4 = dnsV4;
        this.dnsV6 = dnsV6;
        this.blockingV4 = blockingV4;
        this.blockingV6 = blockingV6;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Relays)) {
            return false;
        }
        Relays that = (Relays) other;
        if (!this.relays.equals(that.relays)) {
            return false;
        }
        if (!this.dnsV4.equals(that.dnsV4)) {
            return false;
        }
        if (!this.dnsV6.equals(that.dnsV6)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.blockingV4, that.blockingV4)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.blockingV6, that.blockingV6)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Multiplier-31 chain over relays, dnsV4, dnsV6, blockingV4 and blockingV6, the same
        // fields in the same order that equals checks.
        int hash = this.relays.hashCode() * 31;
        return ((((((hash + this.dnsV4.hashCode()) * 31) + this.dnsV6.hashCode()) * 31) + (this.blockingV4 == null ? 0 : this.blockingV4.hashCode())) * 31) + (this.blockingV6 == null ? 0 : this.blockingV6.hashCode());
    }

    public final String toString() {
        return "Relays(relays=" + this.relays + ", dnsV4=" + this.dnsV4 + ", dnsV6=" + this.dnsV6 + ", blockingV4=" + this.blockingV4 + ", blockingV6=" + this.blockingV6 + ")";
    }
}
