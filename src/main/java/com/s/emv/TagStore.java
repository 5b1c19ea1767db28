/*
 * Keeps one process-wide map from tag names to byte values. getInstance() creates it lazily and
 * getMap() hands it out by reference, so every caller reads and writes the same map.
 */
package com.s.emv;

import java.util.HashMap;

public final class TagStore {

    private static int guardIndex = 1;
    private static TagStore instance;
    private static int counter;
    private HashMap<String, byte[]> tags = new HashMap<>();

    static {
        int next = 1 + 73;
        counter = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
    }

    private TagStore() {
    }

    public static TagStore getInstance() {
        int next = guardIndex + 101;
        counter = next % 128;
        if (instance == null) {
            instance = new TagStore();
        }
        int nextB = counter + 59;
        guardIndex = nextB % 128;
        return instance;
    }

    /**
     * Returns the live map rather than a copy; VacProcessor.process reads transaction inputs from
     * it and may add a default entry to it.
     */
    public final HashMap<String, byte[]> getMap() {
        int g = guardIndex;
        int next = g + 67;
        counter = next % 128;
        int nextB = g + 15;
        counter = nextB % 128;
        if (nextB % 2 != 0) {
            throw null;
        }
        return tags;
    }
}
