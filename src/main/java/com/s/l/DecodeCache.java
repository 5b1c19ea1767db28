package com.s.l;

/**
 * Shared state of the string decoder in com.s.ac.Build.
 */
public final class DecodeCache {

    public static final Object lock = new Object();
    public static int key;
    public static int index;

    private DecodeCache() {
    }
}
