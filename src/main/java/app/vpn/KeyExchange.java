/*
 * Runs a one-shot client handshake that combines a WireGuard key pair with an ML-KEM key pair. It
 * generates both, sends the two public keys to a fixed server over TCP, and reads a fixed-length
 * reply. It then decapsulates the server's ciphertext and returns the WireGuard pair with a
 * 32-byte key taken from the result. Everything happens in one static method, and the only shared
 * state is protocolId, which frames both the request and the reply. Any failure, including a
 * socket or parsing error, leaves the method unchecked through sneakyThrow.
 */
package app.vpn;

import app.security.KeyPurpose;
import app.security.Logging;
import app.wireguard.util.Utils;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;
import keccak.KeccakSponge;
import kotlin.Pair;
import kotlin.text.Charsets;
import kyber.NttTables;
import kyber.ParameterSet;
import org.bouncycastle.crypto.params.MLKEMParameters;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters;
import services.Task;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

public abstract class KeyExchange {
    /**
     * Four-byte magic prefix, built from four ASCII characters, that starts every request and must
     * start every reply.
     */
    public static final byte[] protocolId;

    static {
        byte[] bytes = "NRPQ".getBytes(Charsets.UTF_8);
        protocolId = bytes;
    }

    /**
     * Blocks on the network: connecting may take up to 8000 ms and each read may wait up to 5000
     * ms. A reply with a wrong header ends in IllegalStateException.
     */
    public static Pair<KeyPair, Key> handshake() {
        try {
            KeyPair keyPair = new KeyPair();
            SecureRandom secureRandom = new SecureRandom();
            MLKEMParameters variant = MLKEMParameters.ml_kem_1024;
            Logging.check(new Task("ML-KEMKeyGen", variant, KeyPurpose.KEYGEN));
            int level = variant.getK();
            // ParameterSet.all is indexed by level minus 2, so a level of 2 selects index 0. A
            // level outside the array makes this throw, and the outer catch passes that on.
            ParameterSet parameterSet = ParameterSet.all[level - 2];
            // Two independent 32-byte seeds. keySeed drives all key generation, and rejectSeed is
            // kept in the private key and in concat.
            byte[] keySeed = new byte[32];
            byte[] rejectSeed = new byte[32];
            secureRandom.nextBytes(keySeed);
            secureRandom.nextBytes(rejectSeed);

            // ML-KEM key generation
            PolyStore poly = parameterSet.poly;
            ParameterSet data2 = (ParameterSet) poly.data;
            int k = data2.k;
            int polyBytes = data2.polyBytes;
            PolyStore secret = new PolyStore(k);
            PolyStore[] secretData = (PolyStore[]) secret.data;
            PolyStore error = new PolyStore(k);
            PolyStore[] errorData = (PolyStore[]) error.data;

            // gSeed is a 64-byte hash of keySeed followed by one byte holding the rank k, so the
            // 33-byte input differs between ranks even for the same keySeed.
            byte[] gSeed = new byte[64];
            byte[] inputG = new byte[33];
            System.arraycopy(keySeed, 0, inputG, 0, 32);
            inputG[32] = (byte) k;
            KeccakSponge spongeG = new KeccakSponge(512, 0);
            spongeG.absorb(0, 33, inputG);
            spongeG.pad(2, 2);
            spongeG.squeeze(gSeed, 0, spongeG.rate);
            spongeG.reset(spongeG.rate);

            // matrixA holds k rows of k polynomials, filled from gSeed. The boolean is false here
            // and true when the matrix is rebuilt in the re-encryption step.
            PolyStore[] matrixA = new PolyStore[k];
            for (int i = 0; i < k; i++) matrixA[i] = new PolyStore(k);
            poly.generateMatrix(matrixA, gSeed, false);

            // One nonce counter is shared by both loops, so every polynomial gets its own PRF
            // input. With k = 4, the secret uses nonces 0 to 3 and the error uses 4 to 7. Any eta1
            // other than 2 takes the sampleEta3 branch.
            byte nonce = 0;
            int i2 = 0;
            int eta1 = data2.eta1;
            KeccakSponge spongePrf = new KeccakSponge();
            if (eta1 == 2) {
                while (i2 < k) {
                    secretData[i2].sampleEta2(spongePrf, gSeed, nonce);
                    i2++;
                    nonce = (byte) (nonce + 1);
                }
                byte b = 0;
                while (b < k) {
                    errorData[b].sampleEta2(spongePrf, gSeed, nonce);
                    b = (byte) (b + 1);
                    nonce = (byte) (nonce + 1);
                }
            } else {
                while (i2 < k) {
                    secretData[i2].sampleEta3(spongePrf, gSeed, nonce);
                    i2++;
                    nonce = (byte) (nonce + 1);
                }
                byte b2 = 0;
                while (b2 < k) {
                    errorData[b2].sampleEta3(spongePrf, gSeed, nonce);
                    b2 = (byte) (b2 + 1);
                    nonce = (byte) (nonce + 1);
                }
            }
            secret.ntt();
            error.ntt();

            PolyStore u = new PolyStore(k);
            PolyStore[] uData = (PolyStore[]) u.data;

            // Each row of u is the product of a matrix row with the secret vector. Its
            // coefficients are scaled and reduced before the error is added, and every coefficient
            // is Barrett-reduced only after both sums.
            for (int j = 0; j < k; j++) {
                PolyStore.multiplyAccumulate(uData[j], matrixA[j], secret, data2);
                short[] coeffs = (short[]) uData[j].data;
                for (int z = 0; z < 256; z++) {
                    coeffs[z] = NttTables.montgomeryReduce(coeffs[z] * 1353);
                }
            }
            for (int j = 0; j < uData.length; j++) {
                uData[j].add(errorData[j]);
            }
            for (int j = 0; j < uData.length; j++) {
                uData[j].reduce();
            }

            // The 32 seed bytes are appended at offset polyBytes, so uLen must be at least
            // polyBytes plus 32, or the copy throws.
            byte[] uBytes = new byte[data2.uLen];
            u.toBytes(uBytes);
            System.arraycopy(gSeed, 0, uBytes, polyBytes, 32);

            byte[] sBytes = new byte[polyBytes];
            secret.toBytes(sBytes);

            // Only the first vLen bytes of the encoded secret are kept, which requires vLen to be
            // no larger than polyBytes.
            int skLen = parameterSet.vLen;
            byte[] sEncoded = new byte[skLen];
            System.arraycopy(sBytes, 0, sEncoded, 0, skLen);
            byte[] fullHash = new byte[32];
            // fullHash is a 32-byte hash of the whole public encoding, seed bytes included.
            KeccakSponge h = new KeccakSponge(256, 0);
            h.absorb(0, uBytes.length, uBytes);
            h.pad(2, 2);
            h.squeeze(fullHash, 0, h.rate);
            h.reset(h.rate);

            int pkLen = parameterSet.uLen;
            byte[] uCopy = new byte[pkLen];
            System.arraycopy(uBytes, 0, uCopy, 0, pkLen);
            // The public key splits into tPart, which is everything but the last 32 bytes, and
            // rhoPart, which is those 32 seed bytes. For a 1568-byte key, tPart covers bytes 0 to
            // 1535 and rhoPart covers 1536 to 1567.
            int tLen = pkLen - 32;
            byte[] tPart = Utils.copyRange(0, tLen, uCopy);
            byte[] rhoPart = Utils.copyRange(tLen, pkLen, uCopy);

            // concat is keySeed followed by rejectSeed, 64 bytes in all.
            byte[] concat = new byte[64];
            System.arraycopy(keySeed, 0, concat, 0, 32);
            System.arraycopy(rejectSeed, 0, concat, 32, 32);

            MLKEMPublicKeyParameters uVal = new MLKEMPublicKeyParameters(variant, tPart, rhoPart);
            MLKEMPrivateKeyParameters sVal = new MLKEMPrivateKeyParameters(variant, sEncoded, fullHash, rejectSeed, tPart, rhoPart, concat);
            byte[] shared = uVal.getT();
            byte[] shared2 = uVal.getRho();
            byte[] sharedBytes;
            // If one of the two parts is null, only the other is sent; if both exist, t comes
            // first and rho second.
            if (shared == null) sharedBytes = Utils.cloneBytes(shared2);
            else if (shared2 == null) sharedBytes = Utils.cloneBytes(shared);
            else {
                sharedBytes = new byte[shared.length + shared2.length];
                System.arraycopy(shared, 0, sharedBytes, 0, shared.length);
                System.arraycopy(shared2, 0, sharedBytes, shared.length, shared2.length);
            }

            Key clientKey = keyPair.getPublicKey();
            // The reply has a fixed length: 4 magic bytes, 1 version byte and 1568 bytes of
            // ciphertext.
            byte[] answerBytes = new byte[1573];
            final int port = 1337;
            final int serverAttempt = 8000;

            Socket sock = new Socket();
            try {
                sock.connect(new InetSocketAddress(System.getProperty("dordeno.gateway", "10.64.0.1"), port), serverAttempt);
                int soTimeout = 5000;
                // The read timeout makes readFully throw instead of hanging if the server stalls.
                // readFully also throws if the stream ends before all 1573 bytes arrive.
                sock.setSoTimeout(soTimeout);
                OutputStream out = sock.getOutputStream();
                byte[] keyBytes = clientKey.getBytes();
                // protocolId, 0x01, WireGuard public key, ML-KEM public key
                int magicLength = protocolId.length;
                // part1 is the magic with one extra byte set to 1, so it is 5 bytes long. The
                // WireGuard public key, 32 bytes, and then sharedBytes are appended after it.
                byte[] part1 = Arrays.copyOf(protocolId, magicLength + 1);
                part1[magicLength] = 1;
                int part1Length = part1.length;
                int keyLength = keyBytes.length;
                byte[] payload = Arrays.copyOf(part1, part1Length + keyLength);
                System.arraycopy(keyBytes, 0, payload, part1Length, keyLength);
                int payloadLength = payload.length;
                int sharedLength = sharedBytes.length;
                byte[] firstChunk = Arrays.copyOf(payload, payloadLength + sharedLength);
                System.arraycopy(sharedBytes, 0, firstChunk, payloadLength, sharedLength);
                out.write(firstChunk);
                out.flush();

                InputStream in = sock.getInputStream();
                DataInputStream dataIn = new DataInputStream(in);
                dataIn.readFully(answerBytes);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    Utils.closeFinally(sock, th);
                }
            }
            sock.close();

            byte[] answer = null;
            int packetLength = 1573;
            byte[] header = Utils.copyRange(0, 4, answerBytes);
            // The reply is accepted only if it uses the same framing as the request: the magic in
            // bytes 0 to 3 and 1 in byte 4. The slice after those five bytes is 1568 bytes long.
            if (Arrays.equals(header, protocolId) && answerBytes[4] == 1) {
                answer = Utils.copyRange(5, packetLength, answerBytes);
            }

            if (answer != null) {
                // ML-KEM decapsulation of the server's ciphertext
                Logging.check(new Task("ML-KEM", sVal, KeyPurpose.DECRYPTION));
                ParameterSet ps = ParameterSet.all[level - 2];
                byte[] ba = answer;
                // The ciphertext must be exactly encLen bytes; otherwise IllegalArgumentException
                // is thrown before any key material is used.
                if (ba.length != ps.encLen) throw new IllegalArgumentException("encapsulation wrong length");
                int ctSize = ps.ctSize;
                // keyArray layout as read below: the secret vector at offset 0, the public vector
                // at vLen, the matrix seed at vLen plus polyLen, and two 32-byte fields ending at
                // ctSize minus 32 and at ctSize.
                byte[] keyArray = sVal.getEncoded();
                byte[] kEncoded = new byte[64];
                PolyStore decapPoly = ps.poly;
                ParameterSet data10 = (ParameterSet) decapPoly.data;
                int rank = data10.k;
                PolyStore t = new PolyStore(rank);
                PolyStore secretKeyVec = new PolyStore(rank);
                short[] vDec = new short[256];
                PolyStore tmp = new PolyStore();
                short[] tmpC = (short[]) tmp.data;
                PolyStore[] tData = (PolyStore[]) t.data;

                int bytePos = 0;
                // At rank 4, every 11 bytes hold eight 11-bit values, so 32 groups give 352 bytes
                // per polynomial. Otherwise every 5 bytes hold four 10-bit values, and 64 groups
                // give 320 bytes. Decompression rounds c times 3329 over 2 to the d: an 11-bit
                // 1024 gives (1024*3329+1024)>>11 = 1665, and 0 gives 0.
                if (tData.length == 4) {
                    for (int j = 0; j < tData.length; j++) {
                        for (int x = 0; x < 32; x++) {
                            int b0 = ba[bytePos] & 0xFF, b1 = ba[bytePos + 1] & 0xFF;
                            int b2 = ba[bytePos + 2] & 0xFF, b3 = ba[bytePos + 3] & 0xFF;
                            int b4 = ba[bytePos + 4] & 0xFF, b5 = ba[bytePos + 5] & 0xFF;
                            int b6 = ba[bytePos + 6] & 0xFF, b7 = ba[bytePos + 7] & 0xFF;
                            int b8 = ba[bytePos + 8] & 0xFF, b9 = ba[bytePos + 9] & 0xFF;
                            int b10 = ba[bytePos + 10] & 0xFF;
                            short[] coeffs = { (short)(b0 | (b1 << 8)),
                                               (short)((b1 >> 3) | (b2 << 5)),
                                               (short)((b2 >> 6) | (b3 << 2) | (b4 << 10)),
                                               (short)((b4 >> 1) | (b5 << 7)),
                                               (short)((b5 >> 4) | (b6 << 4)),
                                               (short)((b6 >> 7) | (b7 << 1) | (b8 << 9)),
                                               (short)((b8 >> 2) | (b9 << 6)),
                                               (short)((b9 >> 5) | (b10 << 3)) };
                            bytePos += 11;
                            for (int c = 0; c < 8; c++) {
                                PolyStore p = tData[j];
                                ((short[]) p.data)[x * 8 + c] = (short)(((coeffs[c] & 2047) * 3329 + 1024) >> 11);
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < tData.length; j++) {
                        for (int x = 0; x < 64; x++) {
                            int b0 = ba[bytePos] & 0xFF, b1 = ba[bytePos + 1] & 0xFF;
                            int b2 = ba[bytePos + 2] & 0xFF, b3 = ba[bytePos + 3] & 0xFF;
                            int b4 = ba[bytePos + 4] & 0xFF;
                            short[] coeffs = { (short)(b0 | (b1 << 8)),
                                               (short)((b1 >> 2) | (b2 << 6)),
                                               (short)((b2 >> 4) | (b3 << 4)),
                                               (short)((b3 >> 6) | (b4 << 2)) };
                            bytePos += 5;
                            for (int c = 0; c < 4; c++) {
                                PolyStore p = tData[j];
                                ((short[]) p.data)[x * 4 + c] = (short)(((coeffs[c] & 1023) * 3329 + 512) >> 10);
                            }
                        }
                    }
                }
                // The second part starts at uOffset. At rank 4 it holds 5-bit values, 8 per 5
                // bytes, 160 bytes in all, and 4 times 352 plus 160 makes 1568. Otherwise it holds
                // 4-bit values, two per byte, 128 bytes in all. In the 5-bit case 16 decodes to
                // (16*3329+16)>>5 = 1665.
                bytePos = data10.uOffset;
                if (rank == 4) {
                    for (int q = 0; q < 32; q++) {
                        int b0 = ba[bytePos] & 0xFF, b1 = ba[bytePos + 1] & 0xFF;
                        int b2 = ba[bytePos + 2] & 0xFF, b3 = ba[bytePos + 3] & 0xFF;
                        int b4 = ba[bytePos + 4] & 0xFF;
                        byte[] ti = { (byte)b0, (byte)((b0 >> 5) | (b1 << 3)),
                                      (byte)(b1 >> 2), (byte)((b1 >> 7) | (b2 << 1)),
                                      (byte)((b2 >> 4) | (b3 << 4)), (byte)(b3 >> 1),
                                      (byte)((b3 >> 6) | (b4 << 2)), (byte)(b4 >> 3) };
                        bytePos += 5;
                        for (int c = 0; c < 8; c++) {
                            vDec[q * 8 + c] = (short)((((ti[c] & 31) * 3329) + 16) >> 5);
                        }
                    }
                } else {
                    for (int i = 0; i < 128; i++) {
                        int index = 2 * i;
                        byte b_val = ba[bytePos];
                        vDec[index] = (short)((short)(b_val & 0xF) * 3329 + 8 >> 4);
                        vDec[index+1] = (short)((short)((b_val & 255) >> 4) * 3329 + 8 >> 4);
                        bytePos++;
                    }
                }
                // The secret vector is decoded from the start of keyArray and multiplied with the
                // unpacked ciphertext vector. The transforms on t and tmp surround the product in
                // this fixed order.
                secretKeyVec.fromBytes(keyArray, 0);
                t.ntt();
                PolyStore.multiplyAccumulate(tmp, secretKeyVec, t, data10);
                tmp.inverseNtt();

                for (int c = 0; c < 256; c++) {
                    tmpC[c] = (short)(vDec[c] - tmpC[c]);
                }
                tmp.reduce();
                tmp.conditionalSubtractQ();
                // Each coefficient of v minus s·u becomes one bit, set only when 832 < coeff <
                // 2497: both differences are then negative and their AND keeps the sign bit. 1665
                // gives 1, while 0 or 3000 give 0. Coefficient m*8+j goes to bit j of byte m.
                for (int m = 0; m < 32; m++) {
                    byte b_val = 0;
                    for (int j = 0; j < 8; j++) {
                        short coeff = tmpC[(m * 8) + j];
                        int shifted = ((coeff - 2497) & (832 - coeff)) >>> 31;
                        b_val |= shifted << j;
                    }
                    kEncoded[m] = b_val;
                }
                // The 64-byte hash input is the 32 recovered message bytes followed by the 32 key
                // bytes ending at ctSize minus 32.
                System.arraycopy(keyArray, ctSize - 64, kEncoded, 32, 32);
                byte[] hashedK = new byte[64];
                KeccakSponge f = new KeccakSponge(512, 0);
                f.absorb(0, kEncoded.length, kEncoded);
                f.pad(2, 2);
                f.squeeze(hashedK, 0, f.rate);
                f.reset(f.rate);

                // Re-encrypt the recovered message to check the ciphertext
                byte[] keyOut = hashedK;
                int vLen = ps.vLen;
                int rKnown = data10.k;
                PolyStore rVec = new PolyStore(rKnown);
                PolyStore[] rData = (PolyStore[]) rVec.data;
                PolyStore t_poly = new PolyStore(rKnown);
                PolyStore[] noise_e1 = (PolyStore[]) new PolyStore(rKnown).data;
                PolyStore[] uComp = (PolyStore[]) new PolyStore(rKnown).data;
                PolyStore noise_e2 = new PolyStore();
                PolyStore v_calc = new PolyStore();
                short[] vCalc = (short[]) v_calc.data;
                short[] mod_m = new short[256];

                int polyLen = data10.polyBytes;
                byte[] rhoSeed = new byte[32];
                // The public vector and the 32-byte matrix seed are read from keyArray right after
                // the secret part.
                t_poly.fromBytes(keyArray, vLen);
                System.arraycopy(keyArray, vLen + polyLen, rhoSeed, 0, 32);

                for (int m = 0; m < 32; m++) {
                    int m_val = kEncoded[m] & 255;
                    for (int n = 0; n < 8; n++) {
                        // bit is 0 or -1, so each coefficient becomes 0 or 1665. A message byte of
                        // 0x05 gives coefficients 1665, 0, 1665, 0, 0, 0, 0, 0.
                        int bit = -((m_val >> n) & 1);
                        mod_m[(m * 8) + n] = (short)(bit & 1665);
                    }
                }
                PolyStore[] bigPoly = new PolyStore[rKnown];
                for (int i = 0; i < rKnown; i++) bigPoly[i] = new PolyStore(rKnown);
                decapPoly.generateMatrix(bigPoly, rhoSeed, true);

                KeccakSponge prfSponge = new KeccakSponge();
                // ctr++ yields the old value. With rank 4, r uses counters 0 to 3, e1 uses 4 to 7
                // and e2 uses 8. e1 and e2 always use sampleEta2, whatever eta1 is.
                byte ctr = 0;
                if (data10.eta1 == 2) {
                    for (int i = 0; i < rKnown; i++) rData[i].sampleEta2(prfSponge, keyOut, ctr++);
                } else {
                    for (int i = 0; i < rKnown; i++) rData[i].sampleEta3(prfSponge, keyOut, ctr++);
                }
                for (int i = 0; i < rKnown; i++) noise_e1[i].sampleEta2(prfSponge, keyOut, ctr++);
                noise_e2.sampleEta2(prfSponge, keyOut, ctr);

                // Recomputes the ciphertext from the recovered message: u' is A·r plus e1, and v'
                // is t·r plus e2 plus the message polynomial, with both reduced afterwards.
                rVec.ntt();
                for (int j = 0; j < rKnown; j++) {
                    PolyStore.multiplyAccumulate(uComp[j], bigPoly[j], rVec, data10);
                }
                PolyStore.multiplyAccumulate(v_calc, t_poly, rVec, data10);

                for (int j = 0; j < uComp.length; j++) uComp[j].inverseNtt();
                v_calc.inverseNtt();

                for (int j = 0; j < uComp.length; j++) uComp[j].add(noise_e1[j]);
                v_calc.add(noise_e2);
                for (int j = 0; j < 256; j++) vCalc[j] += mod_m[j];
                for (int j = 0; j < uComp.length; j++) uComp[j].reduce();
                v_calc.reduce();

                int vOffset = data10.uOffset;
                int encLen = data10.encLen;
                byte[] w = new byte[encLen];
                for (int j = 0; j < uComp.length; j++) uComp[j].conditionalSubtractQ();

                // Compression mirrors the unpacking above and writes w from offset 0 in the same
                // order. The 11-bit value is roughly (s*2048+1664)/3329, with 645084 close to
                // 2^31/3329. For s = 1665 that gives 1024, which decompresses back to 1665.
                int b = 0;
                if (uComp.length == 4) {
                    short[] tb = new short[8];
                    for (int z = 0; z < uComp.length; z++) {
                        for (int x = 0; x < 32; x++) {
                            for (int j2 = 0; j2 < 8; j2++) {
                                short s1 = ((short[]) uComp[z].data)[(x * 8) + j2];
                                tb[j2] = (short)((((long)((s1 << 11) + 1664) * 645084) >> 31) & 2047);
                            }
                            w[b] = (byte)tb[0]; b++;
                            w[b] = (byte)((tb[0] >> 8) | (tb[1] << 3)); b++;
                            w[b] = (byte)((tb[1] >> 5) | (tb[2] << 6)); b++;
                            w[b] = (byte)(tb[2] >> 2); b++;
                            w[b] = (byte)((tb[2] >> 10) | (tb[3] << 1)); b++;
                            w[b] = (byte)((tb[3] >> 7) | (tb[4] << 4)); b++;
                            w[b] = (byte)((tb[4] >> 4) | (tb[5] << 7)); b++;
                            w[b] = (byte)(tb[5] >> 1); b++;
                            w[b] = (byte)((tb[5] >> 9) | (tb[6] << 2)); b++;
                            w[b] = (byte)((tb[6] >> 6) | (tb[7] << 5)); b++;
                            w[b] = (byte)(tb[7] >> 3); b++;
                        }
                    }
                } else {
                    // 10-bit case: 1290167 is close to 2^32/3329, so s = 1665 gives 512. Four
                    // values are packed into 5 bytes.
                    short[] tb2 = new short[4];
                    for (int z = 0; z < uComp.length; z++) {
                        for (int x = 0; x < 64; x++) {
                            for (int j2 = 0; j2 < 4; j2++) {
                                short s1 = ((short[]) uComp[z].data)[(x * 4) + j2];
                                tb2[j2] = (short)((((long)((s1 << 10) + 1665) * 1290167) >> 32) & 1023);
                            }
                            w[b] = (byte)tb2[0]; b++;
                            w[b] = (byte)((tb2[0] >> 8) | (tb2[1] << 2)); b++;
                            w[b] = (byte)((tb2[1] >> 6) | (tb2[2] << 4)); b++;
                            w[b] = (byte)((tb2[2] >> 4) | (tb2[3] << 6)); b++;
                            w[b] = (byte)(tb2[3] >> 2); b++;
                        }
                    }
                }

                byte[] x_pack;
                int mm = 0;
                // v' is compressed to 5 bits (160 bytes) at rank 4 and to 4 bits (128 bytes)
                // otherwise, using the same bit layouts the decoder reads.
                if (rKnown == 4) {
                    byte[] tb = new byte[8];
                    x_pack = new byte[160];
                    v_calc.conditionalSubtractQ();
                    for (int i3 = 0; i3 < 32; i3++) {
                        for (int j2 = 0; j2 < 8; j2++) {
                            int s1 = vCalc[(i3 * 8) + j2];
                            tb[j2] = (byte)(((((s1 << 5) + 1664) * 40318) >> 27) & 31);
                        }
                        x_pack[mm] = (byte)(tb[0] | (tb[1] << 5)); mm++;
                        x_pack[mm] = (byte)((tb[1] >> 3) | (tb[2] << 2) | (tb[3] << 7)); mm++;
                        x_pack[mm] = (byte)((tb[3] >> 1) | (tb[4] << 4)); mm++;
                        x_pack[mm] = (byte)((tb[4] >> 4) | (tb[5] << 1) | (tb[6] << 6)); mm++;
                        x_pack[mm] = (byte)((tb[6] >> 2) | (tb[7] << 3)); mm++;
                    }
                } else {
                    byte[] tb = new byte[8];
                    x_pack = new byte[128];
                    v_calc.conditionalSubtractQ();
                    for (int i3 = 0; i3 < 32; i3++) {
                        for (int j2 = 0; j2 < 8; j2++) {
                            int s1 = vCalc[(i3 * 8) + j2];
                            tb[j2] = (byte)(((((s1 << 4) + 1665) * 80635) >> 28) & 15);
                        }
                        x_pack[mm] = (byte)(tb[0] | (tb[1] << 4)); mm++;
                        x_pack[mm] = (byte)(tb[2] | (tb[3] << 4)); mm++;
                        x_pack[mm] = (byte)(tb[4] | (tb[5] << 4)); mm++;
                        x_pack[mm] = (byte)(tb[6] | (tb[7] << 4)); mm++;
                    }
                }
                // Putting the packed v' at uOffset completes w as a full re-encryption, the same
                // length as the received ciphertext.
                System.arraycopy(x_pack, 0, w, vOffset, data10.vPackedLen);

                // diff stays 0 only if the lengths match and every byte matches. The loop never
                // exits early, so its running time does not depend on where a mismatch is.
                int diff = ba.length ^ encLen;
                for (int o = 0; o != encLen; o++) {
                    diff |= ba[o] ^ w[o];
                }

                // The alternative key hashes the 32 key bytes ending at ctSize together with the
                // received ciphertext.
                byte[] kdfInput = new byte[32];
                KeccakSponge kdfSponge = new KeccakSponge();
                kdfSponge.absorb(ctSize - 32, 32, keyArray);
                kdfSponge.absorb(0, ps.encLen, ba);
                kdfSponge.squeezeRange(0, 32, kdfInput);
                kdfSponge.reset(kdfSponge.rate);

                // Constant-time choice between the derived key and the rejection key
                int mask = 0 - (diff & 255) >> 24;
                for (int p3 = 0; p3 != 32; p3++) {
                    byte b_val = (byte)((kdfInput[p3] & mask) | (hashedK[p3] & (~mask)));
                    hashedK[p3] = b_val;
                }

                // Only the first 32 bytes of hashedK become the returned key; the other 32 were
                // used only as the noise seed.
                Key wgSharedKey = Key.fromBytes(Utils.copyRange(0, 32, hashedK));
                return new Pair<>(keyPair, wgSharedKey);

            } else {
                throw new IllegalStateException("Malformed key exchange answer.");
            }
        } catch (Throwable thrown) {
            // Passes on any throwable unchanged, checked IOException included, even though
            // handshake declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails, and the original throwable is
        // thrown as it is. The method never returns normally, and its return type only lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
