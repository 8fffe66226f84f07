/*
 * An ML-KEM public key in its two parts: the packed vector t (encoded) and the 32-byte matrix
 * seed rho (seed).
 */
package keys;

public final class SharedSecret {
    public final byte[] encoded;
    public final byte[] seed;

    public SharedSecret(KemVariant variant, byte[] t, byte[] rho) {
        this.encoded = t;
        this.seed = rho;
    }
}
