package com.sylatix.terminalsdk.internal;

import java.math.BigInteger;

/**
 * The four S-boxes of BlockCipher (Blowfish). As the cipher defines them, they hold the fraction
 * digits of pi in hex, taken in 32-bit words after the 18 words of the initial key schedule.
 */
final class CipherTables {

    static final CipherTables instance = new CipherTables();

    private static final int SCHEDULE_WORDS = 18;
    private static final int BOX_WORDS = 4 * 256;

    final int[][] sBoxes = new int[4][256];

    private CipherTables() {
        int bits = 32 * (SCHEDULE_WORDS + BOX_WORDS);
        BigInteger fraction = piFraction(bits);
        for (int i = 0; i < BOX_WORDS; i++) {
            int shift = bits - 32 * (SCHEDULE_WORDS + i + 1);
            sBoxes[i / 256][i % 256] = fraction.shiftRight(shift).intValue();
        }
    }

    /** The fraction part of pi times 2^bits, from Machin's formula pi = 16 atan(1/5) - 4 atan(1/239). */
    private static BigInteger piFraction(int bits) {
        int guard = 64;
        BigInteger one = BigInteger.ONE.shiftLeft(bits + guard);
        BigInteger pi = arctanInverse(5, one).shiftLeft(4).subtract(arctanInverse(239, one).shiftLeft(2));
        return pi.shiftRight(guard).subtract(BigInteger.valueOf(3).shiftLeft(bits));
    }

    /** atan(1/x) times one, by its series 1/x - 1/(3x^3) + 1/(5x^5) - ... */
    private static BigInteger arctanInverse(int x, BigInteger one) {
        BigInteger square = BigInteger.valueOf((long) x * x);
        BigInteger power = one.divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        for (int n = 3; power.signum() != 0; n += 2) {
            power = power.divide(square);
            BigInteger term = power.divide(BigInteger.valueOf(n));
            sum = (n % 4 == 3) ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }
}
