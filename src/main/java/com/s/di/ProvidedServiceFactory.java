/*
 * Supplies ProvidedService objects through the Dagger Factory interface. get() hands off to
 * provide(), which builds each service through newInstance(). getInstance() returns one shared
 * factory kept by the nested Holder class. Each method also rewrites the static int fields with
 * values reduced modulo 128, and some branches test the parity of those values.
 */
package com.s.di;

import dagger.internal.Factory;

public final class ProvidedServiceFactory implements Factory {

    /**
     * Static counters are read and rewritten modulo 128 by every method; none of them is part of
     * the service that gets returned.
     */
    private static int sequence = 1;
    private static int lastSequence;

    @Override
    public final Object get() {
        int seq = sequence;
        // With sequence at its initial 1, (1 & 63) + (1 | 63) gives 1 + 63 = 64, which is even, so
        // that call reaches the final return provide().
        int next = (seq & 63) + (seq | 63);
        lastSequence = next % 128;
        if (next % 2 != 0) {
            provide();
            ((ProvidedServiceFactory) null).superHashCode();
            throw null;
        }
        return provide();
    }

    /**
     * Creates a new ProvidedService on each call; the arithmetic around it only updates the static
     * counters.
     */
    private static ProvidedService provide() {
        int seq = sequence;
        int next = (seq ^ 39) + ((seq & 39) << 1);
        lastSequence = next % 128;
        ProvidedService service = newInstance();
        int seqB = sequence;
        int nextB = ((seqB | 113) << 1) - (seqB ^ 113);
        lastSequence = nextB % 128;
        return service;
    }

    public static ProvidedServiceFactory getInstance() {
        int seq = lastSequence;
        int next = ((seq | 81) << 1) - (seq ^ 81);
        sequence = next % 128;
        ProvidedServiceFactory result = Holder.getInstance();
        int nextB = lastSequence + 71;
        sequence = nextB % 128;
        return result;
    }

    private static ProvidedService newInstance() {
        ProvidedService result = new ProvidedService();
        int seq = lastSequence;
        int next = ((seq | 23) << 1) - (seq ^ 23);
        sequence = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return result;
    }

    /**
     * Holds the single factory, built in the static initializer when Holder is first touched, so
     * the factory is created lazily on the first getInstance() call.
     */
    static final class Holder {

        private static int counter;
        private static final ProvidedServiceFactory INSTANCE;
        private static int index;

        static {
            index = 1;
            INSTANCE = new ProvidedServiceFactory();
            int next = counter + 99;
            index = next % 128;
        }

        static ProvidedServiceFactory getInstance() {
            int next = index + 79;
            counter = next % 128;
            if (next % 2 != 0) {
                throw null;
            }
            return INSTANCE;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
