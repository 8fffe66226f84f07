/*
 * Polynomial arithmetic modulo 3329 on 256-coefficient polynomials shares one class with storage
 * of the account number and device record in SharedPreferences. That arithmetic covers sampling,
 * forward and inverse NTT, base multiplication, reduction and 12-bit packing. The single data
 * field holds whatever the chosen constructor built, and each method casts it to the type it
 * needs, so a call on the wrong kind of instance throws ClassCastException. generateMatrix runs on
 * a ParameterSet holder and fills vectors of polynomials; vectors are transformed by ntt, combined
 * by multiplyAccumulate and serialized by toBytes and fromBytes.
 */
package app.vpn;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import app.wireguard.util.Utils;
import keccak.KeccakSponge;
import kyber.NttTables;
import kyber.ParameterSet;

// Shared holder: depending on the constructor, data is a polynomial (short[256]),
// a vector of polynomials (PolyStore[]), a parameter set or the app's SharedPreferences.
public final class PolyStore {
    /**
     * Never reassigned; the arithmetic methods mutate the polynomial arrays inside it in place.
     */
    public final Object data;

    public PolyStore() {
        this.data = new short[256];
    }

    // Base multiplication in the NTT domain, two coefficient pairs per step.
    public static void baseMultiply(PolyStore result, PolyStore left, PolyStore right) {
        // 64 steps of four coefficients cover all 256. Step i pairs indices (4i, 4i+1) with
        // zetas[64 + i] and (4i+2, 4i+3) with its negation, so step 0 uses zetas[64] and then
        // -zetas[64].
        for (int i = 0; i < 64; i++) {
            short[] resultCoeffs = (short[]) result.data;
            int index = i * 4;
            short[] leftCoeffs = (short[]) left.data;
            short left0 = leftCoeffs[index];
            int index1 = index + 1;
            short left1 = leftCoeffs[index1];
            short[] rightCoeffs = (short[]) right.data;
            short right0 = rightCoeffs[index];
            short right1 = rightCoeffs[index1];
            int zetaIndex = i + 64;
            short[] zetas = NttTables.zetas;
            NttTables.baseMultiply(resultCoeffs, index, left0, left1, right0, right1, zetas[zetaIndex]);
            short[] resultCoeffs2 = (short[]) result.data;
            int index2 = index + 2;
            short[] leftCoeffs2 = (short[]) left.data;
            short left2 = leftCoeffs2[index2];
            int index3 = index + 3;
            short left3 = leftCoeffs2[index3];
            short[] rightCoeffs2 = (short[]) right.data;
            NttTables.baseMultiply(resultCoeffs2, index2, left2, left3, rightCoeffs2[index2], rightCoeffs2[index3], (short) (zetas[zetaIndex] * -1));
        }
    }

    // Inner product of two polynomial vectors into result, then reduced.
    public static void multiplyAccumulate(PolyStore result, PolyStore left, PolyStore right, ParameterSet params) {
        PolyStore temp = new PolyStore();
        PolyStore first = ((PolyStore[]) left.data)[0];
        PolyStore[] rightPolys = (PolyStore[]) right.data;
        // The first product is written straight into result and replaces its old contents, so
        // result need not be cleared beforehand.
        baseMultiply(result, first, rightPolys[0]);
        // Only the first params.k entries of each vector are used, so both vectors need at least
        // that many polynomials.
        for (int i = 1; i < params.k; i++) {
            baseMultiply(temp, ((PolyStore[]) left.data)[i], rightPolys[i]);
            result.add(temp);
        }
        // add sums the terms without reduction, and they are reduced only once, here at the end.
        result.reduce();
    }

    // Rejection sampling of 12-bit values below q = 3329; returns how many coefficients were written.
    public static int rejectUniform(PolyStore poly, int offset, int count, byte[] buf, int bufLength) {
        // written counts accepted coefficients and pos is the read position in buf; each 3-byte
        // group yields two 12-bit candidates.
        int written = 0;
        int pos = 0;
        while (written < count) {
            int next = pos + 3;
            // Stops once fewer than 3 bytes remain, leaving up to two trailing bytes unread.
            if (next > bufLength) {
                break;
            }
            short byte0 = (short) (buf[pos] & 0xff);
            short byte1 = (short) (buf[pos + 1] & 0xff);
            // Example: bytes 0x01, 0x23, 0x45 give value0 = 0x2301 & 0xfff = 769 and value1 =
            // (0x450 | 0x2) = 1106; both are below 3329, so both are kept.
            short value0 = (short) ((byte0 | byte1 << 8) & 0xfff);
            pos += 2;
            short value1 = (short) (((short) (buf[pos] & 0xff) << 4 | byte1 >> 4) & 0xfff);
            if (value0 < 3329) {
                ((short[]) poly.data)[offset + written] = value0;
                written++;
            }
            // The second candidate is dropped once count is reached, so at most count coefficients
            // are written, starting at offset.
            if (written < count && value1 < 3329) {
                ((short[]) poly.data)[offset + written] = value1;
                written++;
            }
            pos = next;
        }
        return written;
    }

    /**
     * Adds coefficient by coefficient with no reduction; a sum beyond the short range wraps
     * around.
     */
    public void add(PolyStore other) {
        for (int i = 0; i < 256; i++) {
            ((short[]) data)[i] += ((short[]) other.data)[i];
        }
    }

    // Subtracts q = 3329 and adds it back if the result went negative.
    public void conditionalSubtractQ() {
        for (int i = 0; i < 256; i++) {
            short[] coeffs = (short[]) this.data;
            short value = (short) (coeffs[i] - 3329);
            // value >> 15 is -1 for a negative short and 0 otherwise, and 0xd01 is 3329, so q is
            // added back only when the subtraction went below zero. For example 3400 becomes 71
            // and 100 stays 100.
            coeffs[i] = (short) (value + (value >> 15 & 0xd01));
        }
    }

    // Decodes a vector of polynomials from 12-bit packed bytes starting at offset.
    public void fromBytes(byte[] input, int offset) {
        int i = 0;
        while (true) {
            PolyStore[] polys = (PolyStore[]) this.data;
            if (i >= polys.length) {
                return;
            }
            PolyStore poly = polys[i];
            // Each polynomial occupies 384 bytes, 128 three-byte groups of two coefficients each,
            // so input must hold offset plus 384 times the vector length.
            int start = i * 384 + offset;
            for (int j = 0; j < 128; j++) {
                int pos = j * 3 + start;
                int byte0 = input[pos] & 0xff;
                int byte1 = input[pos + 1] & 0xff;
                int byte2 = input[pos + 2] & 0xff;
                short[] coeffs = (short[]) poly.data;
                int index = j * 2;
                // Decoded values are 12-bit, from 0 to 4095, and are not reduced below 3329.
                coeffs[index] = (short) ((byte0 | byte1 << 8) & 0xfff);
                coeffs[index + 1] = (short) ((byte2 << 4 | byte1 >> 4) & 0xfff);
            }
            i++;
        }
    }

    // Expands the seed into the matrix by rejection sampling from the sponge output.
    public void generateMatrix(PolyStore[] matrix, byte[] seed, boolean transposed) {
        // Here data must be a ParameterSet, and matrix must hold k vectors of at least k
        // polynomials each.
        int k = ((ParameterSet) data).k;
        KeccakSponge sponge = new KeccakSponge(128, 1);
        byte[] buf = new byte[506];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < k; j++) {
                // Re-initialized for every matrix entry, so each entry depends only on the seed
                // and its two index bytes.
                sponge.init(sponge.bitLength);
                sponge.absorb(0, 32, seed);
                byte second;
                // Index bytes are absorbed as (i, j) when transposed and as (j, i) otherwise, so
                // entry (i, j) of one layout equals entry (j, i) of the other.
                if (transposed) {
                    sponge.absorbByte((byte) i);
                    second = (byte) j;
                } else {
                    sponge.absorbByte((byte) j);
                    second = (byte) i;
                }
                sponge.absorbByte(second);
                PolyStore poly = ((PolyStore[]) matrix[i].data)[j];
                int bufLength = 504;
                sponge.squeeze(0, 504, buf);
                // Until 256 coefficients are accepted, bytes left over from an incomplete group
                // move to the front and 168 fresh bytes are squeezed after them; because 504 and
                // 168 are multiples of 3, leftover is 0 with these sizes.
                for (int count = rejectUniform(poly, 0, 256, buf, 504); count < 256; count += rejectUniform(poly, count, 256 - count, buf, bufLength)) {
                    int leftover = bufLength % 3;
                    for (int m = 0; m < leftover; m++) {
                        buf[m] = buf[bufLength - leftover + m];
                    }
                    sponge.squeeze(leftover, 168, buf);
                    bufLength = leftover + 168;
                }
            }
        }
    }

    public String getAccountNumber() {
        // Returns null when no account number is stored.
        return ((SharedPreferences) this.data).getString("account_number", null);
    }

    public StoredDevice getDevice() {
        // Returns null unless the id, the private key and both addresses are all stored; rotatedAt
        // falls back to 0 and the pending key to null.
        SharedPreferences sharedPreferences = (SharedPreferences) this.data;
        String id = sharedPreferences.getString("device_id", null);
        if (id == null) {
            return null;
        }
        String privateKey = sharedPreferences.getString("device_private_key", null);
        if (privateKey == null) {
            return null;
        }
        String ipv4 = sharedPreferences.getString("device_ipv4", null);
        if (ipv4 == null) {
            return null;
        }
        String ipv6 = sharedPreferences.getString("device_ipv6", null);
        if (ipv6 == null) {
            return null;
        }
        long rotatedAt = sharedPreferences.getLong("device_rotated_at", 0L);
        String pendingPrivateKey = sharedPreferences.getString("device_pending_private_key", null);
        return new StoredDevice(id, privateKey, ipv4, ipv6, rotatedAt, pendingPrivateKey);
    }

    // Centered binomial sampling with eta = 2 from the sponge output for the seed and nonce.
    public void sampleEta2(KeccakSponge sponge, byte[] seed, byte nonce) {
        byte[] buf = new byte[128];
        sponge.absorb(32, 32, seed);
        sponge.absorbByte(nonce);
        sponge.squeeze(0, 128, buf);
        // Re-initializes the sponge after squeezing, so the same instance can absorb the next seed
        // and nonce.
        sponge.init(sponge.bitLength);
        // 32 little-endian 4-byte words, 8 coefficients each, fill all 256.
        for (int i = 0; i < 32; i++) {
            int word = Utils.readIntLE(buf, i * 4);
            // Each 2-bit field of bitSums holds the sum of its two bits, and each coefficient is
            // one field minus the next, in -2..2. For example, low nibble 1011 gives fields 2 and
            // 1, so the coefficient is 1.
            int bitSums = (word & 0x55555555) + (word >>> 1 & 0x55555555);
            for (int j = 0; j < 8; j++) {
                int shift = j * 4;
                ((short[]) data)[i * 8 + j] = (short) ((short) (bitSums >>> shift & 3) - (short) (bitSums >>> shift + 2 & 3));
            }
        }
    }

    // Centered binomial sampling with eta = 3 from the sponge output for the seed and nonce.
    public void sampleEta3(KeccakSponge sponge, byte[] seed, byte nonce) {
        byte[] buf = new byte[192];
        sponge.absorb(32, 32, seed);
        sponge.absorbByte(nonce);
        sponge.squeeze(0, 192, buf);
        sponge.init(sponge.bitLength);
        for (int i = 0; i < 64; i++) {
            int pos = i * 3;
            int low = buf[pos] & 0xff | (buf[pos + 1] & 0xff) << 8;
            int word = (buf[pos + 2] & 0xff) << 16 | low;
            // 0x249249 selects every third bit of the 24-bit group, so each 3-bit field holds a
            // sum of three bits. Each coefficient is one field minus the next, in -3..3; four per
            // group over 64 groups fill 256.
            int bitSums = (word & 0x249249) + (word >>> 1 & 0x249249) + (word >>> 2 & 0x249249);
            for (int j = 0; j < 4; j++) {
                int shift = j * 6;
                ((short[]) data)[i * 4 + j] = (short) ((short) (bitSums >>> shift & 7) - (short) (bitSums >>> shift + 3 & 7));
            }
        }
    }

    // Inverse NTT of this polynomial, including the final scaling.
    public void inverseNtt() {
        // Works on a single polynomial, unlike ntt, which walks a vector.
        short[] coeffs = (short[]) this.data;
        int i = 0;
        int len = 2;
        int zetaIndex = 0;
        short[] inverseZetas;
        while (true) {
            inverseZetas = NttTables.inverseZetas;
            // Layers run for len 2, 4, ..., 128 with one zeta per block, 64 + 32 + ... + 1 = 127
            // in all (indices 0 to 126), which leaves inverseZetas[127] for the final scaling
            // loop.
            if (len > 128) {
                break;
            }
            int start = 0;
            while (start < 256) {
                int nextZetaIndex = zetaIndex + 1;
                short zeta = inverseZetas[zetaIndex];
                int j;
                for (j = start; j < start + len; j++) {
                    short low = coeffs[j];
                    int highIndex = j + len;
                    short high = coeffs[highIndex];
                    short sum = (short) (low + high);
                    // The sum is Barrett-reduced as in reduce(), and the difference is multiplied
                    // by the zeta and Montgomery-reduced into the upper slot.
                    coeffs[j] = (short) (sum - (short) ((short) (sum * 20159 >> 26) * 3329));
                    coeffs[highIndex] = NttTables.montgomeryReduce((short) (low - high) * zeta);
                }
                start = j + len;
                zetaIndex = nextZetaIndex;
            }
            len <<= 1;
        }
        for (; i < 256; i++) {
            coeffs[i] = NttTables.montgomeryReduce(coeffs[i] * inverseZetas[127]);
        }
    }

    // Forward NTT of every polynomial in this vector, followed by reduction.
    public void ntt() {
        int i = 0;
        while (true) {
            PolyStore[] polys = (PolyStore[]) this.data;
            if (i >= polys.length) {
                return;
            }
            PolyStore poly = polys[i];
            short[] coeffs = (short[]) poly.data;
            // Layers run from len 128 down to 2, using zetas[1] through zetas[127] in order, one
            // per block.
            int zetaIndex = 1;
            for (int len = 128; len >= 2; len >>= 1) {
                int start = 0;
                while (start < 256) {
                    int nextZetaIndex = zetaIndex + 1;
                    short zeta = NttTables.zetas[zetaIndex];
                    int j;
                    for (j = start; j < start + len; j++) {
                        short low = coeffs[j];
                        int highIndex = j + len;
                        // low is read before either slot is written, so the lower slot gets low
                        // plus the Montgomery-reduced product and the upper slot gets low minus
                        // it.
                        short product = NttTables.montgomeryReduce(coeffs[highIndex] * zeta);
                        coeffs[highIndex] = (short) (low - product);
                        coeffs[j] = (short) (low + product);
                    }
                    start = j + len;
                    zetaIndex = nextZetaIndex;
                }
            }
            poly.reduce();
            i++;
        }
    }

    // Barrett reduction modulo q = 3329.
    public void reduce() {
        for (int i = 0; i < 256; i++) {
            short[] coeffs = (short[]) this.data;
            short value = coeffs[i];
            // Example: 3329 * 20159 >> 26 is 1, giving 0; 4000 also gives quotient 1, so the
            // result is 671.
            coeffs[i] = (short) (value - (short) ((short) (value * 20159 >> 26) * 3329));
        }
    }

    public void saveDevice(StoredDevice device) {
        SharedPreferences.Editor sharedPreferencesEditorEdit = ((SharedPreferences) this.data).edit();
        // A null device removes all six keys, after which getDevice returns null.
        if (device == null) {
            sharedPreferencesEditorEdit.remove("device_id");
            sharedPreferencesEditorEdit.remove("device_private_key");
            sharedPreferencesEditorEdit.remove("device_ipv4");
            sharedPreferencesEditorEdit.remove("device_ipv6");
            sharedPreferencesEditorEdit.remove("device_rotated_at");
            sharedPreferencesEditorEdit.remove("device_pending_private_key");
        } else {
            sharedPreferencesEditorEdit.putString("device_id", device.id);
            sharedPreferencesEditorEdit.putString("device_private_key", device.privateKey);
            sharedPreferencesEditorEdit.putString("device_ipv4", device.ipv4);
            sharedPreferencesEditorEdit.putString("device_ipv6", device.ipv6);
            sharedPreferencesEditorEdit.putLong("device_rotated_at", device.rotatedAt);
            String str = device.pendingPrivateKey;
            // A null pending key removes the stored one, so getDevice reads it back as null.
            if (str == null) {
                sharedPreferencesEditorEdit.remove("device_pending_private_key");
            } else {
                sharedPreferencesEditorEdit.putString("device_pending_private_key", str);
            }
        }
        sharedPreferencesEditorEdit.commit();
    }

    // Encodes this vector of polynomials as 12-bit packed bytes.
    public void toBytes(byte[] output) {
        int i = 0;
        while (true) {
            PolyStore[] polys = (PolyStore[]) this.data;
            if (i >= polys.length) {
                return;
            }
            PolyStore poly = polys[i];
            int start = i * 384;
            // Each polynomial has q conditionally subtracted in place before packing, so
            // serializing modifies the vector.
            poly.conditionalSubtractQ();
            for (int j = 0; j < 128; j++) {
                short[] coeffs = (short[]) poly.data;
                int index = j * 2;
                short value0 = coeffs[index];
                short value1 = coeffs[index + 1];
                int pos = j * 3 + start;
                // Packs two 12-bit values into three bytes, low bits first: 769 and 1106 give
                // 0x01, 0x23, 0x45, the reverse of fromBytes. Output is always written from index
                // 0, while fromBytes takes an offset.
                output[pos] = (byte) value0;
                output[pos + 1] = (byte) (value0 >> 8 | value1 << 4);
                output[pos + 2] = (byte) (value1 >> 4);
            }
            i++;
        }
    }

    public PolyStore(int count) {
        // Vector of count fresh zero polynomials.
        this.data = new PolyStore[count];
        for (int i = 0; i < count; i++) {
            ((PolyStore[]) this.data)[i] = new PolyStore();
        }
    }

    public PolyStore(ParameterSet params) {
        this.data = params;
    }

    public PolyStore(ContextWrapper context) {
        // Opens the "dordeno" preferences file with mode 0, which is Context.MODE_PRIVATE.
        this.data = context.getSharedPreferences("dordeno", 0);
    }
}
