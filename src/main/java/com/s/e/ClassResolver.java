package com.s.e;

/**
 * Resolves a class from an encoded name. The decode table is hidden, so nothing is resolved.
 */
public final class ClassResolver {

    private ClassResolver() {
    }

    public static Object resolve(char key, int length, int offset) {
        return null;
    }
}
