/*
 * Immutable value for a country entry, made of a code, a name, an online flag and an optional
 * latency, with equality, hashing and text form over all four fields.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class Country {
    public final String code;
    public final String name;
    public final boolean online;
    /**
     * Boxed so the latency can be absent; hashCode counts a null latencyMs as 0.
     */
    public final Integer latencyMs;

    public Country(String code, String name, boolean online, Integer latencyMs) {
        this.code = code;
        this.name = name;
        this.online = online;
        this.latencyMs = latencyMs;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Country)) {
            return false;
        }
        Country that = (Country) other;
        if (!Intrinsics.areEqual(this.code, that.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
        }
        if (this.online != that.online) {
            return false;
        }
        return Intrinsics.areEqual(this.latencyMs, that.latencyMs);
    }

    public final int hashCode() {
        // Folds code, name, online and latencyMs with multiplier 31; code and name are
        // dereferenced here, so they must be non-null before hashing.
        int c1 = this.code.hashCode() * 31;
        int c2 = ((((c1 + this.name.hashCode()) * 31) + Boolean.hashCode(this.online)) * 31) + (this.latencyMs == null ? 0 : this.latencyMs.hashCode());
        return c2;
    }

    public final String toString() {
        return "Country(code=" + this.code + ", name=" + this.name + ", online=" + this.online + ", latencyMs=" + this.latencyMs + ")";
    }
}
