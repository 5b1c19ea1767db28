package com.sylatix.terminalsdk.internal;

/**
 * Finds a class from an encoded name. The decode table is hidden, so nothing is found.
 */
final class ClassLookup {

    private ClassLookup() {
    }

    static Object find(int offset, char key, int length) {
        return null;
    }
}
