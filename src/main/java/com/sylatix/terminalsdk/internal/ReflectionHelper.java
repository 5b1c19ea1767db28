package com.sylatix.terminalsdk.internal;

/**
 * Resolves a class from an encoded name. The decode table is hidden, so nothing is resolved.
 */
final class ReflectionHelper {

    private ReflectionHelper() {
    }

    static Object invokeObjectMethod(int offset, char key, int length) {
        return null;
    }
}
