/*
 * Collects the outcome of a card transaction in one shared instance. It holds the last command
 * sent to the card, the two status bytes of its reply, the final outcome, and the result tags
 * split into sensitive and non-sensitive maps. VacProcessor.process gets the instance through
 * getInstance(), clears its maps and fields, then fills it. The card reader adapter writes command
 * and status on each exchange. Because the instance is reused, each new transaction overwrites
 * what the previous one stored.
 */
package com.s.emv;

import com.visa.vac.tc.emvconverter.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TransactionResult {
    static int counter;
    private static TransactionResult instance;
    static int sessionGuardIndex;
    byte[] status;
    byte[] command;
    /**
     * Stays ABORTED until setOutcome replaces it; setOutcome can store null when
     * VacProcessor.statusMap has no entry for the library's status string.
     */
    private TransactionOutcome outcome = TransactionOutcome.ABORTED;
    HashMap<String, byte[]> nonSensitiveTags = null;
    HashMap<String, byte[]> sensitiveTags = null;
    private String terminal = null;
    /**
     * Names that sortTags routes into sensitiveTags; any key not in this list goes to
     * nonSensitiveTags.
     */
    private ArrayList<String> sensitiveTagNames;

    static {
        sessionGuardIndex = 1;
        sessionGuardIndex = 69 % 128;
        if (69 % 2 == 0) {
            throw null;
        }
    }

    /**
     * Builds the fixed list of four sensitive tag names from Utils string conversions; only the
     * first also passes through trimLeadingZero.
     */
    TransactionResult() {
        sensitiveTagNames = new ArrayList<String>() {
            {
                add(Utils.trimLeadingZero(Utils.shortToString((short) 170)));
                add(Utils.shortToString((short) -8447));
                add(Utils.shortToString((short) -8446));
                add(Utils.shortToString((short) -8445));
            }
        };
        nonSensitiveTags = new HashMap<>();
        sensitiveTags = new HashMap<>();
    }

    /**
     * Creates the shared instance on first use; every later caller, including VacProcessor and its
     * card reader, sees the same object.
     */
    public static TransactionResult getInstance() {
        int next = counter + 59;
        sessionGuardIndex = next % 128;
        if (next % 2 == 0) {
            throw new ArithmeticException();
        }
        if (instance == null) {
            instance = new TransactionResult();
        }
        int nextB = counter + 15;
        sessionGuardIndex = nextB % 128;
        return instance;
    }

    public final TransactionOutcome getOutcome() {
        int next = sessionGuardIndex + 115;
        counter = next % 128;
        if (next % 2 != 0) {
            throw new ArithmeticException();
        }
        return outcome;
    }

    public final void setOutcome(TransactionOutcome newOutcome) {
        int next = sessionGuardIndex + 81;
        counter = next % 128;
        int parity = next % 2;
        outcome = newOutcome;
        if (parity != 0) {
            ((TransactionResult) null).superHashCode();
            throw null;
        }
    }

    public final HashMap<String, byte[]> getNonSensitiveTags() {
        int next = sessionGuardIndex + 57;
        int wrapped = next % 128;
        counter = wrapped;
        if (next % 2 != 0) {
            throw null;
        }
        wrapped += 23;
        sessionGuardIndex = wrapped % 128;
        return nonSensitiveTags;
    }

    /** Splits the tags into those named in sensitiveTagNames and all others. */
    public final void sortTags(HashMap<String, byte[]> input) {
        Iterator<Map.Entry<String, byte[]>> iterator = input.entrySet().iterator();
        int next = sessionGuardIndex + 77;
        counter = next % 128;
        while (iterator.hasNext()) {
            Map.Entry<String, byte[]> entry = iterator.next();
            // A key already present in a target map is overwritten, so repeated sorts keep the
            // latest value; the input map itself is not modified.
            if (!sensitiveTagNames.contains(entry.getKey())) {
                nonSensitiveTags.put(entry.getKey(), entry.getValue());
                continue;
            }
            int step = counter + 125;
            sessionGuardIndex = step % 128;
            if (step % 2 == 0) {
                sensitiveTags.put(entry.getKey(), entry.getValue());
                ((TransactionResult) null).superHashCode();
                throw null;
            }
            sensitiveTags.put(entry.getKey(), entry.getValue());
        }
        int last = counter + 101;
        sessionGuardIndex = last % 128;
    }

    /** Keeps the last two bytes of the response (or its first two when it is that short). */
    public final void setStatus(byte[] response) {
        int start;
        // For example, a 5-byte reply gives start 3, so bytes 3 and 4 are kept; replies of two
        // bytes or fewer copy from position 0.
        if (response.length <= 2) {
            start = 0;
        } else {
            int next = counter + 1;
            int wrapped = sessionGuardIndex = next % 128;
            start = response.length - 2;
            int nextB = wrapped + 69;
            counter = nextB % 128;
        }
        // A new two-byte array is allocated on each call, so status never shares storage with the
        // response array.
        Utils.arrayCopy(response, (short) start, status = new byte[2], (short) 0, (short) 2);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
