/*
 * Ed25519Verifier against RFC 8032 section 7.1, tests 1-3 (checked once against the JDK's Ed25519:
 * its signature from each secret key equals the vector's): each verifies; one flipped bit in the
 * message, in R or in S, and S + L in place of S (same point, non-canonical), are refused.
 */
package app.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.HexFormat;

import org.junit.Test;

public class Ed25519VerifierTest {
    // public key, message, signature
    private static final String[][] RFC8032 = {
        { "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", "",
          "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b" },
        { "3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c", "72",
          "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00" },
        { "fc51cd8e6218a1a38da47ed00230f0580816ed13ba3303ac5deb911548908025", "af82",
          "6291d657deec24024827e69c3abe01a30ce548a284743a445e3680d7db5ac3ac18ff9b538d16f290ae67f760984dc6594a7c15e9716ed28dc027beceea1ec40a" },
    };
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static byte[] flipped(byte[] b, int index) {
        byte[] c = b.clone();
        c[index] ^= 1;
        return c;
    }

    @Test
    public void rfc8032VectorsVerifyAndChangesAreRefused() {
        for (String[] v : RFC8032) {
            byte[] key = hex(v[0]), message = hex(v[1]), signature = hex(v[2]);
            assertTrue(Ed25519Verifier.verify(key, message, signature));
            if (message.length > 0) {
                assertFalse(Ed25519Verifier.verify(key, flipped(message, message.length - 1), signature));
            }
            assertFalse(Ed25519Verifier.verify(key, message, flipped(signature, 0)));
            assertFalse(Ed25519Verifier.verify(key, message, flipped(signature, 32)));
        }
    }

    @Test
    public void nonCanonicalSIsRefused() {
        byte[] key = hex(RFC8032[0][0]), signature = hex(RFC8032[0][2]);
        byte[] s = new byte[32];
        System.arraycopy(signature, 32, s, 0, 32);
        // S + L, written back little-endian: the same point S·B, so only the S < L check refuses it
        // (2^252 <= S + L < 2^255, so toByteArray gives exactly 32 bytes)
        System.arraycopy(reverse(new BigInteger(1, reverse(s)).add(L).toByteArray()), 0, signature, 32, 32);
        assertFalse(Ed25519Verifier.verify(key, new byte[0], signature));
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
