/*
 * Holds one tag entry as read from a JSON dictionary and exposes its fields only through getters;
 * TagLoader has Gson fill instances and then reads each getter to build a Tag. Every getter also
 * advances the two static counters, which all instances share, with bitwise arithmetic and tests
 * the parity of the result before returning its field, so reading any field changes what the next
 * getter computes.
 */
package com.sylatix.terminalsdk.internal;

public final class TagDefinition {
    // Counters driving the opaque control-flow checks in the getters.
    private static int flowState = 0;
    private static int flowCounter = 1;
    private String tag;
    private String name;
    /**
     * Starts at 1; because the class has an implicit no-argument constructor, Gson keeps this
     * value when a JSON entry has no blockSize field.
     */
    private int blockSize = 1;
    private String template[];
    private String format;
    private String[] update;
    private String error;
    private int minLen;
    private int maxLen;

    public final String getTag() {
        int state = flowState;
        // -2 - ~x equals x - 1 and (s & 0x52) + (s | 0x52) equals s + 0x52, so mixed is state +
        // 81; from state 0 it is 81, next becomes 81 + 0x47 = 152, flowState becomes 24, and the
        // even result lets the tag return.
        int mixed = -2 - ~((state & 0x52) + (state | 0x52));
        int counter = mixed % 128;
        flowCounter = counter;
        int low = counter & 0x47;
        int high = -(-(counter ^ 0x47 | low));
        int next = (low ^ high) + ((high & low) << 1);
        flowState = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        return this.tag;
    }

    public final String[] getTemplate() {
        int counter = flowCounter;
        int mixed = (counter ^ 0x54) + ((counter & 0x54) << 1);
        // ~mixed + (mixed << 1) equals mixed - 1, so from counter 1 next is 84 (even); last then
        // reduces to state + 11 = 95, which is odd, so the template is returned.
        int next = ~mixed + (mixed << 1);
        int state = next % 128;
        flowState = state;
        if (next % 2 != 0) {
            throw new ArithmeticException();
        }
        int high = (state | 0xb) << 1;
        int low = -(~state & 0xb | state & ~0xb);
        int last = ((high | low) << 1) - (low ^ high);
        flowCounter = last % 128;
        if (last % 2 == 0) {
            throw new ArithmeticException();
        }
        return this.template;
    }

    public final int getMaxLen() {
        int counter = flowCounter;
        int mixed = counter ^ 0x77;
        int carry = -(-((counter & 0x77) << 1));
        int sum = ((mixed | carry) << 1) - (carry ^ mixed);
        int state = sum % 128;
        flowState = state;
        int low = state & 0x27;
        int high = -(-(state ^ 0x27 | low));
        int next = (low ^ high) + ((high & low) << 1);
        flowCounter = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return this.maxLen;
    }

    public final String getName() {
        int counter = flowCounter;
        int low = counter & 0x7d;
        int high = counter | 0x7d;
        int sum = (low ^ high) + ((low & high) << 1);
        flowState = sum % 128;
        int next = counter + 25;
        flowState = next % 128;
        return this.name;
    }

    public final int getMinLen() {
        int counter = flowCounter;
        int sum = (counter ^ 0x19) + ((counter & 0x19) << 1);
        flowState = sum % 128;
        if (sum % 2 != 0) {
            throw null;
        }
        return minLen;
    }

    public final int getBlockSize() {
        int state = flowState;
        int sum = (state & ~0x55 | ~state & 0x55) - ~((state & 0x55) << 1) - 1;
        flowCounter = sum % 128;
        // (state & 0x67) + (state | 0x67) is state + 0x67, and this store replaces the one just
        // above; from state 0 the value is 103.
        int next = (state & 0x67) + (state | 0x67);
        flowCounter = next % 128;
        if (next % 2 == 0) {
            throw new ArithmeticException();
        }
        return this.blockSize;
    }

    public final String getFormat() {
        int counter = flowCounter;
        int sum = ((counter | 0x5f) << 1) - (counter ^ 0x5f);
        flowState = sum % 128;
        int next = counter + 95;
        flowState = next % 128;
        return this.format;
    }

    public final String getError() {
        int counter = flowCounter;
        int sum = ((counter | 0x37) << 1) - (counter ^ 0x37);
        flowState = sum % 128;
        int next = ((counter | 0x5f) << 1) - (counter ^ 0x5f);
        flowState = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        return this.error;
    }

    public final String[] getUpdate() {
        int counter = flowCounter;
        int low = counter & 0x2d;
        int sum = ((counter ^ 0x2d | low) << 1) - ((counter | 0x2d) & ~low);
        int state = sum % 128;
        flowState = state;
        int next = ((state | 0x1a) << 1) - (state ^ 0x1a) - 1;
        flowCounter = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return this.update;
    }
}
