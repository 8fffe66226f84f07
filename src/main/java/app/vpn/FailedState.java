/*
 * Marks a key result that failed, carrying a message; two results are equal when their messages
 * are equal.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class FailedState implements KeyResult {
    public final String message;

    public FailedState(String message) {
        this.message = message;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FailedState)) {
            return false;
        }
        FailedState otherFailed = (FailedState) other;
        if (!Intrinsics.areEqual(message, otherFailed.message)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Equal messages give equal hashes, matching equals.
        return message == null ? 0 : message.hashCode();
    }

    public final String toString() {
        return "Failed(message=" + message + ')';
    }
}
