/*
 * Keccak-f[1600] sponge (FIPS 202). Kind 0 is SHA3 with a bitLength-bit digest: the caller adds
 * the domain bits with pad(2, 2) and then squeezes rate bits. Kind 1 is SHAKE at a strength of
 * bitLength bits: its domain bits 1111 are added on the first squeeze. The no-argument form is
 * SHAKE256. init and reset start over with the capacity twice the given bit count.
 */
package keccak;

import java.util.Arrays;

public final class KeccakSponge {
    private static final long[] ROUND_CONSTANTS = {
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
        0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
        0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
        0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
        0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
        0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
    };
    // Lane visited at each step of the rho-pi walk that starts from lane 1, and its rotation.
    private static final int[] PI = { 10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1 };
    private static final int[] RHO = { 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44 };

    public final int bitLength;
    /** The SHA3 digest length in bits, which squeeze(out, offset, rate) writes. */
    public final int rate;
    private final int kind;
    private final long[] state = new long[25];
    private int blockBytes;
    private int position;
    private int suffix;
    private boolean squeezing;

    public KeccakSponge() {
        this(256, 1);
    }

    public KeccakSponge(int bits, int kind) {
        this.bitLength = bits;
        this.rate = bits;
        this.kind = kind;
        init(bits);
    }

    public void init(int bits) {
        Arrays.fill(state, 0L);
        blockBytes = (1600 - 2 * bits) / 8;
        position = 0;
        suffix = kind == 1 ? 0x1f : 1;
        squeezing = false;
    }

    public void reset(int bits) {
        init(bits);
    }

    public void absorb(int offset, int length, byte[] input) {
        for (int i = 0; i < length; i++) {
            absorbByte(input[offset + i]);
        }
    }

    public void absorbByte(byte b) {
        state[position >> 3] ^= (b & 0xffL) << ((position & 7) << 3);
        if (++position == blockBytes) {
            permute();
            position = 0;
        }
    }

    // The low bits of data come after the message, before the final padding: pad(2, 2) is SHA3's 01.
    public void pad(int data, int bits) {
        suffix = data & ((1 << bits) - 1) | 1 << bits;
    }

    public void squeeze(byte[] output, int offset, int bits) {
        squeeze(offset, bits / 8, output);
    }

    public void squeeze(int offset, int length, byte[] output) {
        if (!squeezing) {
            state[position >> 3] ^= (long) suffix << ((position & 7) << 3);
            state[(blockBytes - 1) >> 3] ^= 0x80L << (((blockBytes - 1) & 7) << 3);
            permute();
            position = 0;
            squeezing = true;
        }
        for (int i = 0; i < length; i++) {
            if (position == blockBytes) {
                permute();
                position = 0;
            }
            output[offset + i] = (byte) (state[position >> 3] >>> ((position & 7) << 3));
            position++;
        }
    }

    public void squeezeRange(int offset, int length, byte[] output) {
        squeeze(offset, length, output);
    }

    private void permute() {
        long[] a = state;
        long[] c = new long[5];
        for (int round = 0; round < 24; round++) {
            for (int x = 0; x < 5; x++) {
                c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
            }
            for (int x = 0; x < 5; x++) {
                long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                for (int y = 0; y < 25; y += 5) {
                    a[y + x] ^= d;
                }
            }
            long carried = a[1];
            for (int i = 0; i < 24; i++) {
                long next = a[PI[i]];
                a[PI[i]] = Long.rotateLeft(carried, RHO[i]);
                carried = next;
            }
            for (int y = 0; y < 25; y += 5) {
                for (int x = 0; x < 5; x++) {
                    c[x] = a[y + x];
                }
                for (int x = 0; x < 5; x++) {
                    a[y + x] = c[x] ^ (~c[(x + 1) % 5] & c[(x + 2) % 5]);
                }
            }
            a[0] ^= ROUND_CONSTANTS[round];
        }
    }
}
