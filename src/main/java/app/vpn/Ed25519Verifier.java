/*
 * Verifies Ed25519 signatures using plain BigInteger arithmetic modulo the prime 2^255 − 19. The
 * static initializer derives the curve constants and the base point once, in a fixed order. verify
 * decodes the public key and the signature's R half with decodePoint, which depends on recoverX.
 * It reads S little-endian and hashes R, the key and the message with SHA-512. It then compares
 * S·B with R + h·A, both built by scalarMultiply through repeated add2 calls. Points stay in
 * extended projective coordinates (x, y, z, t), so the arithmetic never divides, and the final
 * equality test cross-multiplies instead of normalizing.
 */
package app.vpn;

import app.wireguard.util.Utils;
import kotlin.jvm.internal.Intrinsics;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Declared abstract with only static members, so it serves as a namespace. The static final fields
 * below are its only shared state and are fixed once class initialization finishes.
 */
public abstract class Ed25519Verifier {

    /**
     * The constant 2, used both as the base of the powers below and as a factor in add2.
     */
    public static final BigInteger two;

    /**
     * The field modulus p = 2^255 − 19. Every coordinate is reduced by it, and recoverX rejects
     * any y that is not below it.
     */
    public static final BigInteger prime;

    /**
     * The group order ℓ = 2^252 plus the decimal literal. verify requires the signature scalar S
     * to be below it and reduces the hash modulo it.
     */
    public static final BigInteger order;

    /**
     * The curve constant d = −121665 / 121666 mod p. The division is done by multiplying by the
     * Fermat inverse computed just above.
     */
    public static final BigInteger curveD;

    /**
     * Equals 2^((p − 1)/4) mod p. Because 2 is not a square modulo p, this value squares to −1.
     * recoverX multiplies by it when its first root candidate squares to −x² instead of x².
     */
    public static final BigInteger sqrtMinusOne;

    /**
     * The generator B in extended coordinates: z = 1 and t = x·y mod p, so the invariant x·y = t·z
     * holds from the start.
     */
    public static final Point basePoint;

    static {
        // Static initializers run in textual order. two and prime must exist before anything else,
        // and curveD and sqrtMinusOne must be set before recoverX is called below, because
        // recoverX reads both. Moving those assignments later would make class initialization
        // fail.
        BigInteger bigIntegerValueOf = BigInteger.valueOf(2L);
        Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf, "valueOf(...)");
        two = bigIntegerValueOf;
        BigInteger bigIntegerPow = two.pow(255);
        Intrinsics.checkNotNullExpressionValue(bigIntegerPow, "pow(...)");
        BigInteger bigIntegerValueOf2 = BigInteger.valueOf(19L);
        Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf2, "valueOf(...)");
        BigInteger bigIntegerSubtract = bigIntegerPow.subtract(bigIntegerValueOf2);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract, "subtract(...)");
        prime = bigIntegerSubtract;
        BigInteger bigIntegerPow2 = two.pow(252);
        Intrinsics.checkNotNullExpressionValue(bigIntegerPow2, "pow(...)");
        // ℓ is built as 2^252 plus this decimal literal rather than being written out as a single
        // number.
        BigInteger bigIntegerAdd = bigIntegerPow2.add(new BigInteger("27742317777372353535851937790883648493"));
        Intrinsics.checkNotNullExpressionValue(bigIntegerAdd, "add(...)");
        order = bigIntegerAdd;
        BigInteger bigIntegerValueOf3 = BigInteger.valueOf(-121665L);
        Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf3, "valueOf(...)");
        BigInteger bigIntegerValueOf4 = BigInteger.valueOf(121666L);
        Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf4, "valueOf(...)");
        // p − 2 is the Fermat exponent: for v not divisible by p, v^(p−2) ≡ v^(−1) (mod p).
        BigInteger bigIntegerSubtract2 = prime.subtract(two);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract2, "subtract(...)");
        // Modular inverse via Fermat: v^(p-2) mod p
        BigInteger bigIntegerModPow = bigIntegerValueOf4.modPow(bigIntegerSubtract2, prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerModPow, "inv(...)");
        BigInteger bigIntegerMultiply = bigIntegerValueOf3.multiply(bigIntegerModPow);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply, "multiply(...)");
        BigInteger bigIntegerMod = bigIntegerMultiply.mod(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMod, "mod(...)");
        curveD = bigIntegerMod;
        BigInteger bigIntegerOne = BigInteger.ONE;
        Intrinsics.checkNotNullExpressionValue(bigIntegerOne, "ONE");
        BigInteger bigIntegerSubtract3 = prime.subtract(bigIntegerOne);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract3, "subtract(...)");
        BigInteger bigIntegerValueOf5 = BigInteger.valueOf(4L);
        Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf5, "valueOf(...)");
        // (p − 1)/4 divides exactly, because p − 1 = 2^255 − 20 is a multiple of 4.
        BigInteger bigIntegerDivide = bigIntegerSubtract3.divide(bigIntegerValueOf5);
        Intrinsics.checkNotNullExpressionValue(bigIntegerDivide, "divide(...)");
        BigInteger bigIntegerModPow2 = two.modPow(bigIntegerDivide, prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerModPow2, "modPow(...)");
        sqrtMinusOne = bigIntegerModPow2;
        BigInteger bigIntegerValueOf6 = BigInteger.valueOf(4L);
        Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf6, "valueOf(...)");
        BigInteger bigIntegerValueOf7 = BigInteger.valueOf(5L);
        Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf7, "valueOf(...)");
        BigInteger bigIntegerSubtract4 = prime.subtract(two);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract4, "subtract(...)");
        // 5^(p−2) mod p is the inverse of 5, so the product below is 4/5 in the field.
        BigInteger bigIntegerModPow3 = bigIntegerValueOf7.modPow(bigIntegerSubtract4, prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerModPow3, "inv(...)");
        BigInteger bigIntegerMultiply2 = bigIntegerValueOf6.multiply(bigIntegerModPow3);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply2, "multiply(...)");
        // Base point y = 4/5
        BigInteger baseY = bigIntegerMultiply2.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(baseY, "remainder(...)");
        // Sign 0 asks recoverX for the even root. checkNotNull makes class initialization throw if
        // no x exists for this y.
        BigInteger baseX = recoverX(baseY, 0);
        Intrinsics.checkNotNull(baseX);
        BigInteger bigIntegerMultiply3 = baseX.multiply(baseY);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply3, "multiply(...)");
        // t = x·y is stored with z = 1, matching the layout that decodePoint produces.
        BigInteger baseT = bigIntegerMultiply3.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(baseT, "remainder(...)");
        basePoint = new Point(baseX, baseY, bigIntegerOne, baseT);
    }

    /**
     * Takes a 32-byte public key, the message and a 64-byte signature. It returns true only when
     * S·B and R + h·A are the same projective point. Wrong lengths, undecodable points and S ≥ ℓ
     * all give false, while any thrown exception propagates.
     */
    public static boolean verify(byte[] bArr, byte[] bArr2, byte[] bArr3) {
        try {
            if (bArr.length == 32 && bArr3.length == 64) {
                Point pointDecodePoint = decodePoint(bArr);
                if (pointDecodePoint != null) {
                    // R is bytes 0–32 of the signature. The raw bytes, not the decoded point, are
                    // fed to the hash, so the hash depends on the exact encoding the signer sent.
                    byte[] bArrCopyRange = Utils.copyRange(0, 32, bArr3);
                    Point pointDecodePoint2 = decodePoint(bArrCopyRange);
                    if (pointDecodePoint2 != null) {
                        BigInteger bigIntegerScalar = littleEndianToBigInteger(Utils.copyRange(32, 64, bArr3));
                        // Rejecting S ≥ ℓ means S and S + ℓ, which give the same point, cannot
                        // both pass as valid signatures for one message.
                        if (bigIntegerScalar.compareTo(order) < 0) {
                            // The hash input order is R, then the public key, then the message.
                            // Any other order produces a different h, and no genuine signature
                            // would verify.
                            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
                            messageDigest.update(bArrCopyRange);
                            messageDigest.update(bArr);
                            messageDigest.update(bArr2);
                            byte[] bArrDigest = messageDigest.digest();
                            Intrinsics.checkNotNullExpressionValue(bArrDigest, "digest(...)");
                            // The 64-byte digest is read as a 512-bit little-endian integer, then
                            // reduced below ℓ.
                            BigInteger bigIntegerMod = littleEndianToBigInteger(bArrDigest).mod(order);
                            Point pointLeft = scalarMultiply(bigIntegerScalar, basePoint);
                            Intrinsics.checkNotNull(bigIntegerMod);
                            // The right side adds R to h·A with the same add2 used inside
                            // scalarMultiply.
                            Point pointRight = add2(pointDecodePoint2, scalarMultiply(bigIntegerMod, pointDecodePoint));
                            // Compare projective coordinates: X1*Z2 == X2*Z1 and Y1*Z2 == Y2*Z1
                            BigInteger rightZ = pointRight.z;
                            BigInteger bigIntegerMultiply = pointLeft.x.multiply(rightZ);
                            Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply, "multiply(...)");
                            BigInteger rightX = pointRight.x;
                            BigInteger leftZ = pointLeft.z;
                            BigInteger bigIntegerMultiply2 = rightX.multiply(leftZ);
                            Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply2, "multiply(...)");
                            BigInteger bigIntegerSubtract = bigIntegerMultiply.subtract(bigIntegerMultiply2);
                            Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract, "subtract(...)");
                            // The difference can be negative or at least p, so it is reduced with
                            // mod before testing for zero.
                            if (bigIntegerSubtract.mod(prime).signum() == 0) {
                                BigInteger bigIntegerMultiply3 = pointLeft.y.multiply(rightZ);
                                Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply3, "multiply(...)");
                                BigInteger bigIntegerMultiply4 = pointRight.y.multiply(leftZ);
                                Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply4, "multiply(...)");
                                BigInteger bigIntegerSubtract2 = bigIntegerMultiply3.subtract(bigIntegerMultiply4);
                                Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract2, "subtract(...)");
                                if (bigIntegerSubtract2.mod(prime).signum() == 0) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // Reached whenever any check above fails; no reason is returned to the caller.
            return false;
        } catch (Throwable th) {
            // Exceptions such as NoSuchAlgorithmException from getInstance, or a
            // NullPointerException from a null array, are rethrown as they are instead of turning
            // into false.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast targets an erased type parameter, so nothing is checked at run time and the
        // original Throwable is thrown as is. The RuntimeException return type exists only so
        // callers can write throw rethrow(th); the method never returns normally.
        throw (T) thrown;
    }

    /**
     * Adds two points in extended coordinates with the formula for twisted Edwards curves with a =
     * −1, using the curve constant d. It takes no inverses, and scalarMultiply also uses it to
     * double a point by passing the same point twice. Results are reduced with remainder, which
     * can leave negative values; callers reduce with mod before comparing.
     */
    public static Point add2(Point point, Point point2) {
        // A = (Y1 − X1)·(Y2 − X2).
        BigInteger bigIntegerSubtract = point.y.subtract(point.x);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract, "subtract(...)");
        BigInteger bigIntegerSubtract0 = point2.y.subtract(point2.x);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract0, "subtract(...)");
        BigInteger bigIntegerMultiply = bigIntegerSubtract.multiply(bigIntegerSubtract0);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply, "multiply(...)");
        BigInteger bigIntegerRemainder = bigIntegerMultiply.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder, "remainder(...)");
        // B = (Y1 + X1)·(Y2 + X2).
        BigInteger bigIntegerAdd0 = point.y.add(point.x);
        Intrinsics.checkNotNullExpressionValue(bigIntegerAdd0, "add(...)");
        BigInteger bigIntegerAdd1 = point2.y.add(point2.x);
        Intrinsics.checkNotNullExpressionValue(bigIntegerAdd1, "add(...)");
        BigInteger bigIntegerMultiply2 = bigIntegerAdd0.multiply(bigIntegerAdd1);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply2, "multiply(...)");
        BigInteger bigIntegerRemainder2 = bigIntegerMultiply2.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder2, "remainder(...)");
        // C = 2·d·T1·T2, built in three steps before the single reduction.
        BigInteger bigIntegerMultiply3 = two.multiply(point.t);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply3, "multiply(...)");
        bigIntegerMultiply3 = bigIntegerMultiply3.multiply(point2.t);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply3, "multiply(...)");
        bigIntegerMultiply3 = bigIntegerMultiply3.multiply(curveD);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply3, "multiply(...)");
        BigInteger bigIntegerRemainder3 = bigIntegerMultiply3.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder3, "remainder(...)");
        // D = 2·Z1·Z2.
        BigInteger bigIntegerMultiply4 = two.multiply(point.z);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply4, "multiply(...)");
        bigIntegerMultiply4 = bigIntegerMultiply4.multiply(point2.z);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply4, "multiply(...)");
        BigInteger bigIntegerRemainder4 = bigIntegerMultiply4.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder4, "remainder(...)");
        // E = B − A, F = D − C, G = D + C and H = B + A, left unreduced until the products below.
        BigInteger bigIntegerSubtract1 = bigIntegerRemainder2.subtract(bigIntegerRemainder);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract1, "subtract(...)");
        BigInteger bigIntegerSubtract2 = bigIntegerRemainder4.subtract(bigIntegerRemainder3);
        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract2, "subtract(...)");
        BigInteger bigIntegerAdd = bigIntegerRemainder4.add(bigIntegerRemainder3);
        Intrinsics.checkNotNullExpressionValue(bigIntegerAdd, "add(...)");
        BigInteger bigIntegerAdd2 = bigIntegerRemainder2.add(bigIntegerRemainder);
        Intrinsics.checkNotNullExpressionValue(bigIntegerAdd2, "add(...)");
        // X3 = E·F, Y3 = G·H, Z3 = F·G and T3 = E·H. This keeps X3·Y3 = T3·Z3 true for the next
        // addition.
        BigInteger bigIntegerMultiply5 = bigIntegerSubtract1.multiply(bigIntegerSubtract2);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply5, "multiply(...)");
        BigInteger bigIntegerRemainder5 = bigIntegerMultiply5.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder5, "remainder(...)");
        BigInteger bigIntegerMultiply6 = bigIntegerAdd.multiply(bigIntegerAdd2);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply6, "multiply(...)");
        BigInteger bigIntegerRemainder6 = bigIntegerMultiply6.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder6, "remainder(...)");
        BigInteger bigIntegerMultiply7 = bigIntegerSubtract2.multiply(bigIntegerAdd);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply7, "multiply(...)");
        BigInteger bigIntegerRemainder7 = bigIntegerMultiply7.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder7, "remainder(...)");
        BigInteger bigIntegerMultiply8 = bigIntegerSubtract1.multiply(bigIntegerAdd2);
        Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply8, "multiply(...)");
        BigInteger bigIntegerRemainder8 = bigIntegerMultiply8.remainder(prime);
        Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder8, "remainder(...)");
        // Point takes (x, y, z, t), so the F·G product goes third as z and E·H goes last as t.
        return new Point(bigIntegerRemainder5, bigIntegerRemainder6, bigIntegerRemainder7, bigIntegerRemainder8);
    }

    /**
     * Decodes the 32-byte Ed25519 point encoding into a Point with z = 1. It returns null for any
     * other length, for y ≥ p, or when no x exists for that y.
     */
    public static Point decodePoint(byte[] bArr) {
        if (bArr.length == 32) {
            BigInteger bigIntegerLittleEndianToBigInteger = littleEndianToBigInteger(bArr);
            // Because the bytes are little-endian, bit 255 is the top bit of the last byte. It
            // holds the parity of x, not part of y.
            int sign = bigIntegerLittleEndianToBigInteger.testBit(255) ? 1 : 0;
            // The remaining 255 bits are y. recoverX rejects the value if it is p or larger.
            BigInteger bigIntegerClearBit = bigIntegerLittleEndianToBigInteger.clearBit(255);
            Intrinsics.checkNotNull(bigIntegerClearBit);
            BigInteger bigIntegerRecoverX = recoverX(bigIntegerClearBit, sign);
            if (bigIntegerRecoverX != null) {
                BigInteger bigInteger = BigInteger.ONE;
                Intrinsics.checkNotNullExpressionValue(bigInteger, "ONE");
                BigInteger bigIntegerMultiply = bigIntegerRecoverX.multiply(bigIntegerClearBit);
                Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply, "multiply(...)");
                BigInteger bigIntegerRemainder = bigIntegerMultiply.remainder(prime);
                Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder, "remainder(...)");
                // t = x·y mod p with z = 1, as the extended-coordinate invariant requires.
                return new Point(bigIntegerRecoverX, bigIntegerClearBit, bigInteger, bigIntegerRemainder);
            }
        }
        return null;
    }

    /**
     * Reverses the bytes into a fresh array, leaving the input untouched, and reads them as an
     * unsigned big-endian number. For example, {0x01, 0x02} becomes {0x02, 0x01}, which is 513,
     * and {0xFF} gives 255 rather than −1.
     */
    public static BigInteger littleEndianToBigInteger(byte[] bArr) {
        if (bArr.length != 0) {
            byte[] bArr2 = new byte[bArr.length];
            int length = bArr.length - 1;
            if (length >= 0) {
                int i3 = 0;
                while (true) {
                    bArr2[length - i3] = bArr[i3];
                    if (i3 == length) {
                        break;
                    }
                    i3++;
                }
            }
            bArr = bArr2;
        }
        // Signum 1 forces a non-negative result. An empty array skips the reversal and yields
        // zero.
        return new BigInteger(1, bArr);
    }

    /**
     * Computes k·P by double-and-add, starting from the lowest bit. The accumulator starts at the
     * identity (0, 1, 1, 0). For k = 5 (binary 101): bit 0 adds P and P doubles to 2P; the next
     * bit is clear and the point doubles to 4P; the last bit adds 4P, giving 5P.
     */
    public static Point scalarMultiply(BigInteger bigInteger, Point point) {
        BigInteger bigInteger2 = BigInteger.ZERO;
        Intrinsics.checkNotNullExpressionValue(bigInteger2, "ZERO");
        BigInteger bigInteger3 = BigInteger.ONE;
        Intrinsics.checkNotNullExpressionValue(bigInteger3, "ONE");
        Point point2 = new Point(bigInteger2, bigInteger3, bigInteger3, bigInteger2);
        // A zero or negative scalar skips the loop and returns the identity.
        while (bigInteger.signum() > 0) {
            if (bigInteger.testBit(0)) {
                point2 = add2(point2, point);
            }
            // The point doubles on every pass, so on the i-th pass it holds 2^i·P.
            point = add2(point, point);
            bigInteger = bigInteger.shiftRight(1);
            Intrinsics.checkNotNullExpressionValue(bigInteger, "shiftRight(...)");
        }
        return point2;
    }

    /**
     * Solves the curve equation −x² + y² = 1 + d·x²·y² for x given y, returning the root whose
     * parity equals the sign bit. It returns null when y ≥ p, when no square root exists, or when
     * x must be 0 but the sign bit is 1.
     */
    public static BigInteger recoverX(BigInteger bigInteger, int i3) {
        if (bigInteger.compareTo(prime) < 0) {
            BigInteger bigIntegerMultiply = bigInteger.multiply(bigInteger);
            Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply, "multiply(...)");
            BigInteger bigInteger3 = BigInteger.ONE;
            Intrinsics.checkNotNullExpressionValue(bigInteger3, "ONE");
            // u = y² − 1 is the numerator.
            BigInteger bigIntegerSubtract = bigIntegerMultiply.subtract(bigInteger3);
            Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract, "subtract(...)");
            BigInteger bigIntegerMultiply2 = curveD.multiply(bigInteger);
            Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply2, "multiply(...)");
            BigInteger bigIntegerMultiply3 = bigIntegerMultiply2.multiply(bigInteger);
            Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply3, "multiply(...)");
            BigInteger bigIntegerAdd = bigIntegerMultiply3.add(bigInteger3);
            Intrinsics.checkNotNullExpressionValue(bigIntegerAdd, "add(...)");
            BigInteger bigIntegerSubtract0 = prime.subtract(two);
            Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract0, "subtract(...)");
            // The denominator v = d·y² + 1 is inverted with the Fermat exponent p − 2.
            BigInteger bigIntegerInverse = bigIntegerAdd.modPow(bigIntegerSubtract0, prime);
            Intrinsics.checkNotNullExpressionValue(bigIntegerInverse, "inv(...)");
            BigInteger bigIntegerMultiply4 = bigIntegerSubtract.multiply(bigIntegerInverse);
            Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply4, "multiply(...)");
            // x^2 = (y^2 - 1) / (d*y^2 + 1)
            BigInteger bigIntegerRemainder = bigIntegerMultiply4.remainder(prime);
            Intrinsics.checkNotNullExpressionValue(bigIntegerRemainder, "remainder(...)");
            // If x² ≡ 0, then x = 0. A sign bit of 1 cannot be honored because 0 is even, so that
            // case falls through to null.
            if (bigIntegerRemainder.mod(prime).signum() == 0) {
                if (i3 != 1) {
                    return BigInteger.ZERO;
                }
            } else {
                BigInteger bigIntegerMod = bigIntegerRemainder.mod(prime);
                BigInteger bigIntegerValueOf = BigInteger.valueOf(3L);
                Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf, "valueOf(...)");
                BigInteger bigIntegerAdd2 = prime.add(bigIntegerValueOf);
                Intrinsics.checkNotNullExpressionValue(bigIntegerAdd2, "add(...)");
                BigInteger bigIntegerValueOf2 = BigInteger.valueOf(8L);
                Intrinsics.checkNotNullExpressionValue(bigIntegerValueOf2, "valueOf(...)");
                // Since p ≡ 5 (mod 8), raising x² to (p + 3)/8 gives a candidate whose square is
                // either x² or −x².
                BigInteger bigIntegerDivide = bigIntegerAdd2.divide(bigIntegerValueOf2);
                Intrinsics.checkNotNullExpressionValue(bigIntegerDivide, "divide(...)");
                BigInteger bigInteger2 = bigIntegerMod.modPow(bigIntegerDivide, prime);
                Intrinsics.checkNotNull(bigInteger2);
                BigInteger bigIntegerSquare = bigInteger2.multiply(bigInteger2);
                Intrinsics.checkNotNullExpressionValue(bigIntegerSquare, "multiply(...)");
                BigInteger bigIntegerDiff = bigIntegerSquare.subtract(bigIntegerRemainder);
                Intrinsics.checkNotNullExpressionValue(bigIntegerDiff, "subtract(...)");
                // The candidate squared to −x², so multiplying by √−1 turns it into a true root.
                if (bigIntegerDiff.mod(prime).signum() != 0) {
                    BigInteger bigIntegerMultiply5 = bigInteger2.multiply(sqrtMinusOne);
                    Intrinsics.checkNotNullExpressionValue(bigIntegerMultiply5, "multiply(...)");
                    bigInteger2 = bigIntegerMultiply5.remainder(prime);
                    Intrinsics.checkNotNullExpressionValue(bigInteger2, "remainder(...)");
                }
                BigInteger bigIntegerSquare2 = bigInteger2.multiply(bigInteger2);
                Intrinsics.checkNotNullExpressionValue(bigIntegerSquare2, "multiply(...)");
                BigInteger bigIntegerDiff2 = bigIntegerSquare2.subtract(bigIntegerRemainder);
                Intrinsics.checkNotNullExpressionValue(bigIntegerDiff2, "subtract(...)");
                // If the square still differs, x² is not a square modulo p, no point has this y,
                // and the result is null.
                if (bigIntegerDiff2.mod(prime).signum() == 0) {
                    // Pick the root whose low bit matches the requested sign
                    if (bigInteger2.testBit(0) != (i3 == 1)) {
                        // p is odd, so p − x has the opposite parity from x. For example, a root
                        // of 4 with sign 1 becomes p − 4, which is odd.
                        BigInteger bigIntegerSubtract2 = prime.subtract(bigInteger2);
                        Intrinsics.checkNotNullExpressionValue(bigIntegerSubtract2, "subtract(...)");
                        return bigIntegerSubtract2;
                    }
                    return bigInteger2;
                }
            }
        }
        return null;
    }
}
