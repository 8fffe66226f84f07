/*
 * The three ML-KEM parameter sets of FIPS 203 (ML-KEM-512, -768 and -1024), indexed by rank k
 * minus 2. Byte lengths: a 12-bit packed vector is 384 k, the public key adds the 32-byte matrix
 * seed, the ciphertext holds u compressed to du bits and v to dv bits, and the secret key is the
 * secret vector, the public key, its hash and the 32-byte rejection value z.
 */
package kyber;

import app.vpn.PolyStore;

public final class ParameterSet {
    public static final ParameterSet[] all = {
        new ParameterSet(2, 3, 10, 4),
        new ParameterSet(3, 2, 10, 4),
        new ParameterSet(4, 2, 11, 5)
    };

    public final int k;
    public final int eta1;
    public final int polyBytes;
    public final int uLen;
    public final int vLen;
    public final int encLen;
    public final int uOffset;
    public final int vPackedLen;
    public final int ctSize;
    public final PolyStore poly;

    private ParameterSet(int k, int eta1, int du, int dv) {
        this.k = k;
        this.eta1 = eta1;
        this.polyBytes = 384 * k;
        this.uLen = polyBytes + 32;
        this.vLen = polyBytes;
        this.uOffset = 32 * du * k;
        this.vPackedLen = 32 * dv;
        this.encLen = uOffset + vPackedLen;
        this.ctSize = 2 * polyBytes + 96;
        this.poly = new PolyStore(this);
    }
}
