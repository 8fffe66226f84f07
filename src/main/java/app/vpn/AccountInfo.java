/*
 * Holds an account's expiry text, active flag and device ids, with value equality over all three
 * fields; toString labels the object "Me".
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class AccountInfo {
    public final boolean active;

    /**
     * May be null; hashCode treats null as 0.
     */
    public final List<String> deviceIds;
    public final String expiresAt;

    public AccountInfo(String str, boolean z, List arrayList) {
        this.expiresAt = str;
        this.active = z;
        this.deviceIds = arrayList;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountInfo)) {
            return false;
        }
        AccountInfo otherMe = (AccountInfo) other;
        if (!Intrinsics.areEqual(this.expiresAt, otherMe.expiresAt)) {
            return false;
        }

        if (this.active != otherMe.active) {
            return false;
        }

        if (!Intrinsics.areEqual(this.deviceIds, otherMe.deviceIds)) {
            return false;
        }

        return true;
    }

    public final int hashCode() {
        // Combines field hashes as ((hash(expiresAt) * 31 + hash(active)) * 31) + hash(deviceIds).
        int i = this.expiresAt.hashCode() * 31;

        int z = (Boolean.hashCode(this.active) + i) * 31;
        List<String> list = this.deviceIds;

        return z + (list == null ? 0 : list.hashCode());
    }

    public final String toString() {
        return "Me(expiresAt=" + this.expiresAt + ", active=" + this.active + ", deviceIds=" + this.deviceIds + ')';
    }
}
