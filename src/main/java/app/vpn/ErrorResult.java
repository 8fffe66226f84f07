/*
 * Holds the message of a failed tunnel operation as one TunnelState value. Two instances are equal
 * exactly when their messages are equal, and hashCode and toString are derived from that same
 * message.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorResult implements TunnelState {

    public final String message;

    public ErrorResult(String str) {
        this.message = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Messages are compared with Intrinsics.areEqual, so two null messages count as equal.
        return (obj instanceof ErrorResult) && Intrinsics.areEqual(this.message, ((ErrorResult) obj).message);
    }

    @Override
    public final int hashCode() {
        return this.message == null ? 0 : this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "Error(message=" + this.message + ")";
    }
}
