/*
 * An ML-KEM secret key. getSeedBytes gives it in FIPS 203 order: the packed secret vector s, the
 * public key (t, rho), the public key's hash and the rejection value z.
 */
package keys;

public final class SessionSeed {
    private final byte[] seedBytes;

    public SessionSeed(KemVariant variant, byte[] s, byte[] hpk, byte[] z, byte[] t, byte[] rho, byte[] seed) {
        byte[] bytes = new byte[s.length + t.length + rho.length + hpk.length + z.length];
        int offset = 0;
        for (byte[] part : new byte[][] { s, t, rho, hpk, z }) {
            System.arraycopy(part, 0, bytes, offset, part.length);
            offset += part.length;
        }
        this.seedBytes = bytes;
    }

    public byte[] getSeedBytes() {
        return seedBytes;
    }
}
