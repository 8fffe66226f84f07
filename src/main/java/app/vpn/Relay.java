/*
 * Immutable value describing one relay: its name, location, host and port, public key and online
 * flag. Equality, hashing and the text form all cover the same eight fields.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class Relay {
    public final String publicKey;
    public final String city;
    public final int port;
    public final String countryCode;
    public final String countryName;
    public final String host;
    public final String name;
    public final boolean online;

    public Relay(String name, String countryCode, String countryName, String city, String host, int port, String publicKey, boolean online) {
        this.name = name;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.city = city;
        this.host = host;
        this.port = port;
        this.publicKey = publicKey;
        this.online = online;
    }

    /**
     * Fields are compared in the same order the constructor assigns them, and the first difference
     * stops the comparison. Reference fields go through Intrinsics.areEqual, while port and
     * online are compared with ==.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Relay)) {
            return false;
        }
        Relay relay = (Relay) obj;
        if (!Intrinsics.areEqual(this.name, relay.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.countryCode, relay.countryCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.countryName, relay.countryName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.city, relay.city)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, relay.host)) {
            return false;
        }
        if (this.port != relay.port) {
            return false;
        }
        return Intrinsics.areEqual(this.publicKey, relay.publicKey) && this.online == relay.online;
    }

    /**
     * Horner-style hash with multiplier 31, starting from name. Each step computes h*31 plus the
     * next field's hash, through countryCode, countryName, city, host, port and publicKey, and
     * ends with online. Two relays with equal fields give equal hashes.
     */
    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.online) + ((this.publicKey.hashCode() + ((Integer.hashCode(this.port) + ((this.host.hashCode() + ((this.city.hashCode() + ((this.countryName.hashCode() + ((this.countryCode.hashCode() + (this.name.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Relay(name=" + this.name + ", countryCode=" + this.countryCode + ", countryName=" + this.countryName + ", city=" + this.city + ", host=" + this.host + ", port=" + this.port + ", publicKey=" + this.publicKey + ", online=" + this.online + ")";
    }
}
