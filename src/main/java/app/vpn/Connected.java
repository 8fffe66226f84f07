/*
 * TunnelState variant that holds a relay, a sinceMs time and a quantum flag, with equality,
 * hashing and text form over all three.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class Connected implements TunnelState {
    public final Relay relay;
    public final long sinceMs;
    public final boolean quantum;

    public Connected(Relay relay, long sinceMs, boolean quantum) {
        this.relay = relay;
        this.sinceMs = sinceMs;
        this.quantum = quantum;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Connected)) {
            return false;
        }
        Connected that = (Connected) other;
        if (!Intrinsics.areEqual(this.relay, that.relay)) {
            return false;
        }
        // Two instances with the same relay and flag but different sinceMs values are unequal.
        if (this.sinceMs != that.sinceMs) {
            return false;
        }
        return this.quantum == that.quantum;
    }

    public final int hashCode() {
        // Folds relay, sinceMs and quantum with multiplier 31; relay is dereferenced, so it must
        // be non-null to hash.
        int c1 = this.relay.hashCode() * 31;
        int c2 = ((c1 + Long.hashCode(this.sinceMs)) * 31) + Boolean.hashCode(this.quantum);
        return c2;
    }

    public final String toString() {
        return "Connected(relay=" + this.relay + ", sinceMs=" + this.sinceMs + ", quantum=" + this.quantum + ")";
    }
}
