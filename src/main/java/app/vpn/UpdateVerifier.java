/*
 * Checks app updates against an embedded Ed25519 public key. verifyManifest validates the
 * manifest's fields, verifies its signature over a fixed text form, and refuses version codes of 9
 * or lower. verifyDownload then checks the downloaded bytes against that manifest's size and
 * SHA-256 and verifies a second signature over the whole file. The size and hash comparison
 * carries weight only after verifyManifest has accepted that manifest. Both methods return null on
 * success and a user-facing message otherwise.
 */
package app.vpn;

import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import java.util.regex.Pattern;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

public abstract class UpdateVerifier {

    /**
     * Accepts two to four dot-separated numbers of 1–6 digits each: "1.2.3" matches, while "1" and
     * "1.2.3.4.5" do not.
     */
    public static final Pattern versionPattern = Pattern.compile("^[0-9]{1,6}(\\.[0-9]{1,6}){1,3}$");

    /**
     * Accepts exactly 64 lower-case hex digits, the same form verifyDownload builds, so upper-case
     * hashes are rejected.
     */
    public static final Pattern sha256Pattern = Pattern.compile("^[0-9a-f]{64}$");

    public static final String verifyDownload(byte[] apk, UpdateManifest updateManifest) throws IOException, NoSuchAlgorithmException {
        Object failure;
        Object failure2;
        // The length is compared first, so a truncated file is reported without hashing it.
        if (apk.length != updateManifest.size) {
            return "The download is incomplete.";
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(apk);
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int count = 0;
        for (byte digestByte : digest) {
            count++;
            if (count > 1) {
                sb.append("");
            }
            // For a Byte argument, Formatter adds 256 to negative values, so every byte prints as
            // exactly two lower-case hex digits.
            sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(digestByte)}, 1)));
        }
        sb.append("");
        if (!Intrinsics.areEqual(sb.toString(), updateManifest.sha256)) {
            return "The download does not match the published file.";
        }
        try {
            // A decoding failure is wrapped in Failure and then mapped to null, so a bad key is
            // reported as a message instead of an exception.
            failure = Base64.getDecoder().decode("JTSwQ414iauGwHghGhJhj7mKVFC9DJ+1KMzr/eMnQkc=");
        } catch (Throwable th) {
            failure = new Failure(th);
        }
        if (failure instanceof Failure) {
            failure = null;
        }
        byte[] publicKey = (byte[]) failure;
        if (publicKey == null) {
            return "Bad update key.";
        }
        try {
            failure2 = Base64.getDecoder().decode(updateManifest.signature);
        } catch (Throwable th2) {
            failure2 = new Failure(th2);
        }
        if (failure2 instanceof Failure) {
            failure2 = null;
        }
        byte[] signature = (byte[]) failure2;
        if (signature == null) {
            return "Bad signature.";
        }
        // Verify also returns false when the decoded key is not 32 bytes or the signature is not
        // 64 bytes.
        if (Ed25519Verifier.verify(publicKey, apk, signature)) {
            return null;
        }
        return "The signature does not match: update refused.";
    }

    public static final String verifyManifest(UpdateManifest updateManifest) {
        Object failure;
        long versionCode = updateManifest.versionCode;
        long size = updateManifest.size;
        String sha256 = updateManifest.sha256;
        String version = updateManifest.version;
        String artifact = updateManifest.artifact;
        if (!artifact.equals("android-app")) {
            return "Not an Android update.";
        }
        // The size must be between 1 and 209715200 bytes (200 × 1024 × 1024), inclusive.
        if (!versionPattern.matcher(version).matches()
                || !sha256Pattern.matcher(sha256).matches()
                || size <= 0
                || size > 209715200) {
            return "Malformed update manifest.";
        }
        try {
            failure = Base64.getDecoder().decode("JTSwQ414iauGwHghGhJhj7mKVFC9DJ+1KMzr/eMnQkc=");
        } catch (Throwable th) {
            failure = new Failure(th);
        }
        if (failure instanceof Failure) {
            failure = null;
        }
        byte[] publicKey = (byte[]) failure;
        if (publicKey == null) {
            return "Bad update key.";
        }
        Object failure3;
        try {
            failure3 = Base64.getDecoder().decode(updateManifest.manifestSignature);
        } catch (Throwable th2) {
            failure3 = new Failure(th2);
        }
        if (failure3 instanceof Failure) {
            failure3 = null;
        }
        byte[] signature = (byte[]) failure3;
        if (signature == null) {
            return "Bad signature.";
        }
        // The signed bytes are fixed "key=value" lines in this order, each ending in a newline,
        // encoded as UTF-8. Changing the header, a label, the order or the trailing newline would
        // make every existing signature fail.
        byte[] bytes = ("northwind-update-v2\nartifact=" + artifact + "\nversion=" + version + "\nversion_code=" + versionCode + "\nsha256=" + sha256 + "\nsize=" + size + "\n").getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        if (!Ed25519Verifier.verify(publicKey, bytes, signature)) {
            return "The manifest signature does not match.";
        }
        // This runs only after the signature passes, so an old manifest with a bad signature
        // reports the signature error; version code 10 or higher is accepted.
        if (versionCode > 9) {
            return null;
        }
        return "Not newer than this version.";
    }
}
