package com.s.l;

/**
 * Shared state of the name decoder in com.s.ac.Build.
 */
public final class NameDecodeState {

    public static final Object lock = new Object();
    public static int length;
    public static int index;

    private NameDecodeState() {
    }
}
