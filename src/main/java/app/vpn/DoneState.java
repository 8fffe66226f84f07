/*
 * Marks a key result that finished with a stored device; two results are equal when their devices
 * are equal.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class DoneState implements KeyResult {
    public final StoredDevice device;

    public DoneState(StoredDevice device) {
        this.device = device;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DoneState)) {
            return false;
        }
        DoneState otherDone = (DoneState) other;
        if (!Intrinsics.areEqual(device, otherDone.device)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Equal devices give equal hashes, matching equals.
        return device.hashCode();
    }

    public final String toString() {
        return "Done(device=" + device + ')';
    }
}
