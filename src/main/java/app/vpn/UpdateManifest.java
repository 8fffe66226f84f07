/*
 * Immutable value that describes an offered update: the artifact, its version name and numeric
 * version code, the expected byte size, a SHA-256 digest and two signature strings. UpdateTask
 * passes the size to Updater.download, the whole manifest to UpdateVerifier for the manifest and
 * artifact checks, and compares versionCode with the version read from the stored package. equals,
 * hashCode and toString all walk the seven fields in the same order.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateManifest {
    public final String artifact;
    public final String version;
    /**
     * Compared with the version code read from the downloaded package; any difference rejects the
     * update.
     */
    public final long versionCode;
    /**
     * Passed to the download as the expected length.
     */
    public final long size;
    public final String sha256;
    public final String signature;
    public final String manifestSignature;

    public UpdateManifest(String artifact, String version, long versionCode, long size, String sha256, String signature, String manifestSignature) {
        this.artifact = artifact;
        this.version = version;
        this.versionCode = versionCode;
        this.size = size;
        this.sha256 = sha256;
        this.signature = signature;
        this.manifestSignature = manifestSignature;
    }

    @Override
    public final boolean equals(Object other) {
        // Fields are compared in declaration order, and the first difference returns false; the
        // two longs are compared by value.
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateManifest)) {
            return false;
        }
        UpdateManifest updateManifest = (UpdateManifest) other;
        if (!Intrinsics.areEqual(this.artifact, updateManifest.artifact)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.version, updateManifest.version)) {
            return false;
        }
        if (this.versionCode != updateManifest.versionCode) {
            return false;
        }
        if (this.size != updateManifest.size) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, updateManifest.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.signature, updateManifest.signature)) {
            return false;
        }
        return Intrinsics.areEqual(this.manifestSignature, updateManifest.manifestSignature);
    }

    @Override
    public final int hashCode() {
        // Folds the same fields as equals with the multiplier 31, so equal manifests hash alike;
        // for two fields with hashes 2 and 5 the fold gives 2 * 31 + 5 = 67. Long.hashCode mixes
        // the high and low 32 bits of each long.
        return (((((((((((this.artifact.hashCode() * 31) + this.version.hashCode()) * 31) + Long.hashCode(this.versionCode)) * 31) + Long.hashCode(this.size)) * 31) + this.sha256.hashCode()) * 31) + this.signature.hashCode()) * 31) + this.manifestSignature.hashCode();
    }

    @Override
    public final String toString() {
        return "UpdateManifest(artifact=" + this.artifact + ", version=" + this.version + ", versionCode=" + this.versionCode + ", size=" + this.size + ", sha256=" + this.sha256 + ", signature=" + this.signature + ", manifestSignature=" + this.manifestSignature + ')';
    }
}
