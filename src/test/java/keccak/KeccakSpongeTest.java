/*
 * KeccakSponge used as ML-KEM uses it, against the JDK's SHA3-256/SHA3-512 and BouncyCastle's
 * SHAKE128/SHAKE256, on inputs within and beyond one block, each sponge reused after init/reset.
 */
package keccak;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.junit.Test;

/**
 * Compares KeccakSponge with the JDK's SHA3-256 and SHA3-512 and with BouncyCastle's SHAKEDigest
 * on the first 33 and on all 400 bytes of a fixed pseudo-random input. Each sponge is reused for
 * both lengths, so state left over by reset or init would show as a mismatch on the second length.
 */
public class KeccakSpongeTest {
    private static final byte[] INPUT = new byte[400];

    static {
        // Seed 1 gives the same input on every run.
        new Random(1).nextBytes(INPUT);
    }

    @Test
    public void sha3MatchesTheJdk() throws Exception {
        for (int bits : new int[] { 256, 512 }) {
            KeccakSponge sponge = new KeccakSponge(bits, 0);
            for (int length : new int[] { 33, 400 }) {
                byte[] out = new byte[bits / 8];
                // Absorbs the first length bytes, then pad(2, 2) finishes the input and squeeze
                // copies the digest out; reset(rate) clears the sponge for the next length.
                sponge.absorb(0, length, INPUT);
                sponge.pad(2, 2);
                sponge.squeeze(out, 0, sponge.rate);
                sponge.reset(sponge.rate);
                assertArrayEquals(MessageDigest.getInstance("SHA3-" + bits).digest(Arrays.copyOf(INPUT, length)), out);
            }
        }
    }

    @Test
    public void shakeMatchesBouncyCastle() {
        for (KeccakSponge sponge : new KeccakSponge[] { new KeccakSponge(128, 1), new KeccakSponge() }) {
            for (int length : new int[] { 33, 400 }) {
                byte[] out = new byte[700];
                sponge.absorb(0, length, INPUT);
                // Squeezes 504 then 196 bytes, so the second call must continue where the first
                // stopped.
                sponge.squeeze(0, 504, out);
                sponge.squeezeRange(504, 196, out);
                // init with the same bit length restarts the sponge before the next input.
                sponge.init(sponge.bitLength);
                byte[] expected = new byte[700];
                SHAKEDigest shake = new SHAKEDigest(sponge.bitLength);
                shake.update(INPUT, 0, length);
                shake.doFinal(expected, 0, 700);
                assertArrayEquals(expected, out);
            }
        }
    }
}
