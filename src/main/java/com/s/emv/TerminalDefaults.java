/*
 * Provides the fixed two-byte value {2, 0}; every call returns the same array, so changing its
 * contents changes it for all later callers.
 */
package com.s.emv;

public final class TerminalDefaults {

    private static int counter = 1;
    private static final byte[] defaultBytes = {2, 0};
    private static int step;

    static {
        int next = 1 + 25;
        step = next % 128;
    }

    public static byte[] getDefaultBytes() {
        int next = counter + 89;
        int wrapped = step = next % 128;
        int nextB = wrapped + 117;
        counter = nextB % 128;
        return defaultBytes;
    }
}
