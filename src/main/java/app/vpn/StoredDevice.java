/*
 * Immutable record of the locally kept device, which PolyStore.getDevice and saveDevice read and
 * write field by field. It has value equality over all six fields and a copy helper that rebuilds
 * an instance with new key and rotation values.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

// Locally stored device: id, private key, addresses, time of the last key
// rotation and an optional pending private key.
public final class StoredDevice {
    public final String id;
    public final String privateKey;
    public final String ipv4;
    public final String ipv6;
    /**
     * getDevice sets this to 0 when no value is stored.
     */
    public final long rotatedAt;
    /**
     * May be null; saveDevice then removes its key, and hashCode counts it as 0.
     */
    public final String pendingPrivateKey;

    public StoredDevice(String id, String privateKey, String ipv4, String ipv6, long rotatedAt, String pendingPrivateKey) {
        this.id = id;
        this.privateKey = privateKey;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.rotatedAt = rotatedAt;
        this.pendingPrivateKey = pendingPrivateKey;
    }

    // Copy with replaced fields; mask bits 2 and 16 keep the source's private key and rotation time.
    public static StoredDevice copy(StoredDevice source, String privateKey, long rotatedAt, String pendingPrivateKey, int mask) {
        // The mask is tested bit by bit: with mask 18 (2 | 16), both the private key and rotatedAt
        // come from source, and with mask 0 both come from the arguments.
        String privateKey2;
        long rotatedAt2;
        // id, ipv4 and ipv6 always come from source, and pendingPrivateKey always comes from the
        // argument, whatever the mask.
        String id = source.id;
        if ((mask & 2) != 0) {
            privateKey = source.privateKey;
        }
        String ipv4 = source.ipv4;
        String ipv6 = source.ipv6;
        if ((mask & 16) != 0) {
            rotatedAt2 = source.rotatedAt;
            privateKey2 = privateKey;
        } else {
            rotatedAt2 = rotatedAt;
            privateKey2 = privateKey;
        }
        return new StoredDevice(id, privateKey2, ipv4, ipv6, rotatedAt2, pendingPrivateKey);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoredDevice)) {
            return false;
        }
        StoredDevice that = (StoredDevice) other;
        if (!Intrinsics.areEqual(this.id, that.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.privateKey, that.privateKey)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ipv4, that.ipv4)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ipv6, that.ipv6)) {
            return false;
        }
        if (this.rotatedAt != that.rotatedAt) {
            return false;
        }
        return Intrinsics.areEqual(this.pendingPrivateKey, that.pendingPrivateKey);
    }

    public final int hashCode() {
        int c1 = this.id.hashCode() * 31;
        // Multiplier-31 chain over id, privateKey, ipv4, ipv6 and rotatedAt; the first four are
        // dereferenced, so they must be non-null.
        int c2 = ((((((c1 + this.privateKey.hashCode()) * 31) + this.ipv4.hashCode()) * 31) + this.ipv6.hashCode()) * 31) + Long.hashCode(this.rotatedAt);
        int c3 = (c2 * 31) + (this.pendingPrivateKey == null ? 0 : this.pendingPrivateKey.hashCode());
        return c3;
    }

    public final String toString() {
        return "StoredDevice(id=" + this.id + ", privateKey=" + this.privateKey + ", ipv4=" + this.ipv4 + ", ipv6=" + this.ipv6 + ", rotatedAt=" + this.rotatedAt + ", pendingPrivateKey=" + this.pendingPrivateKey + ")";
    }
}
