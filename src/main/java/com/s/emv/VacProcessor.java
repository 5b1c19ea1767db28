/*
 * Runs a card transaction through the VACThinClient library and packages its result. A single
 * instance, created by getInstance(Context), initialises the client once. process(reader) resets
 * the shared TransactionResult, builds a Transaction from the amount and type tags in the shared
 * TagStore map, copies the tags into an ArrayMap and starts the transaction. The inner CardReader
 * passes presence checks and exchanges to the caller's CardTransceiver and records each command
 * and status word. The outcome and CVM strings on the Transaction are translated through statusMap
 * and cvmMap, and caught exceptions are rethrown unchecked through sneakyThrow.
 */
package com.s.emv;

import android.app.Activity;
import android.content.Context;
import android.util.ArrayMap;

import com.visa.vac.tc.VACThinClient;
import com.visa.vac.tc.emvconverter.EmvReader;
import com.visa.vac.tc.emvconverter.Transaction;
import com.visa.vac.tc.emvconverter.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class VacProcessor {

    static {
        // Runs before the field initializers below; lookupTable and keyOffset have no initializers
        // of their own, so the values it sets are kept.
        initLookupTable();
    }

    public static int keyOffset;

    /**
     * Transceiver of the current process call; CardReader reaches it through getReader.
     */
    private CardTransceiver reader;
    /**
     * Result of the current or most recent process call, which CardReader reads through
     * getCurrentResult.
     */
    private static TransactionResult currentResult = null;

    private static byte[] lookupTable;

    /**
     * Counters rewritten modulo 128 by most methods here; some branches depend on their parity.
     */
    private static int stepCounter = 0;
    private static int parityCounter = 1;

    private static Context appContext = null;
    private static VacProcessor instance = null;

    /**
     * Maps the Transaction finalStatus string to an outcome, renaming TERMINATED to ABORTED and
     * TRYAGAIN to SELECTAGAIN; an unlisted string yields null, which setOutcome stores unchanged.
     */
    private static HashMap<String, TransactionOutcome> statusMap = new HashMap<String, TransactionOutcome>() {
        {
            put("COMPLETED", TransactionOutcome.COMPLETED);
            put("TERMINATED", TransactionOutcome.ABORTED);
            put("DECLINED", TransactionOutcome.DECLINED);
            put("TRYAGAIN", TransactionOutcome.SELECTAGAIN);
            put("TRYNEXT", TransactionOutcome.TRYNEXT);
        }
    };

    /**
     * Maps the Transaction cvm string to a CvmType whose code byte goes into a result tag; an
     * unlisted string makes getCode fail on null, and the catch in process then marks the result
     * ABORTED.
     */
    private static HashMap<String, CvmType> cvmMap = new HashMap<String, CvmType>() {
        {
            put("CVMNotRequired", CvmType.CVM_NOT_REQUIRED);
            put("CVMSignature", CvmType.SIGNATURE);
            put("CVMOnlinePIN", CvmType.ONLINE_PIN);
            put("CVMDeclined", CvmType.CVM_DECLINED);
        }
    };

    static {
        int next = stepCounter + 113;
        parityCounter = next % 128;
    }

    static TransactionResult getCurrentResult() {
        int step = stepCounter;
        int next = step + 77;
        parityCounter = next % 128;
        if (next % 2 == 0) {
            throw new ArithmeticException();
        }
        step += 97;
        parityCounter = step % 128;
        return currentResult;
    }

    /**
     * Lets the inner CardReader read the private reader field of its enclosing processor.
     */
    static CardTransceiver getReader(VacProcessor processor) {
        int current = parityCounter;
        int next = current + 101;
        stepCounter = next % 128;
        int nextB = current + 113;
        stepCounter = nextB % 128;
        if (nextB % 2 != 0) {
            throw null;
        }
        return processor.reader;
    }

    /**
     * Stores the context statically for later process calls and initialises the shared
     * VACThinClient with two empty strings and a null last argument.
     */
    private VacProcessor(Context context) {
        try {
            appContext = context;
            try {
                VACThinClient.getInstance().init(context, "", "", null);
                HashMap<String, byte[]> prevTags = new HashMap<>();
                String ac_key = Utils.shortToString((short) -8446);
                byte[] tlv = TerminalDefaults.getDefaultBytes();
                prevTags.put(ac_key, tlv);
                return;
            } catch (Exception e) {
                // On failure, the string produced by decodeName is resolved as a no-argument
                // Throwable method and invoked on the caught exception.
                try {
                    Object[] container = new Object[1];
                    decodeName(container);
                    Throwable.class.getMethod((String) container[0], null).invoke(e, null);
                    return;
                } catch (Throwable thr) {
                    // The reflective call wraps errors from the invoked method, so its cause is
                    // rethrown rather than the wrapper.
                    Throwable cause = thr.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thr;
                }
            }
        } catch (Throwable throwable) {
            // The leading throw satisfies Java's flow rules; sneakyThrow itself never returns
            // normally.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Only the first call creates the processor; a context passed on later calls is ignored, so
     * the client is initialised once.
     */
    public static VacProcessor getInstance(Context context) {
        int next = stepCounter + 49;
        parityCounter = next % 128;
        if (instance == null) {
            instance = new VacProcessor(context);
            int nextB = parityCounter + 113;
            stepCounter = nextB % 128;
        }
        return instance;
    }

    /**
     * Runs one transaction against the given reader and returns the shared TransactionResult,
     * which the next call clears and refills.
     */
    public final TransactionResult process(CardTransceiver reader) {
        try {
            this.reader = reader;
            HashMap<String, byte[]> tags = TagStore.getInstance().getMap();
            TransactionResult result = TransactionResult.getInstance();
            currentResult = result;
            int next = TransactionResult.counter + 115;
            TransactionResult.sessionGuardIndex = next % 128;
            if (next % 2 != 0) {
                // Clears the previous transaction's tags, command and status before new data
                // arrives.
                result.nonSensitiveTags.clear();
                result.sensitiveTags.clear();
                result.command = null;
                result.status = null;
                try {
                    Transaction txn = new Transaction();
                    // The amount comes from the shared tag map as a hex string; a missing entry
                    // passes null to getHexString.
                    txn.amount = Utils.getHexString(tags.get(Utils.shortToString((short) -24830)));
                    txn.transactionType = getTransactionType(tags);
                    txn.emvReader = new CardReader();
                    // When the caller has not supplied this tag, a fixed six-byte default is
                    // written into the shared TagStore map, so it also stays there for later
                    // transactions.
                    if (tags.get(Utils.shortToString((short) -8447)) == null) {
                        int step = parityCounter + 77;
                        stepCounter = step % 128;
                        tags.put(Utils.shortToString((short) -8447), new byte[] {-103, -103, -103, -103, -103, -103});
                    }
                    VACThinClient vacThinClient = VACThinClient.getInstance();
                    Context context = appContext;
                    TransactionListener listener = new TransactionListener();
                    // The library takes an ArrayMap, so every entry is copied over; the byte
                    // arrays themselves are shared, not cloned.
                    ArrayMap<String, byte[]> tagCopy = new ArrayMap<>();
                    Iterator<Map.Entry<String, byte[]>> iterator = tags.entrySet().iterator();
                    int copyStep = parityCounter + 47;
                    stepCounter = copyStep % 128;
                    while (iterator.hasNext()) {
                        int loopStep = stepCounter + 113;
                        parityCounter = loopStep % 128;
                        Map.Entry<String, byte[]> entry = iterator.next();
                        tagCopy.put(entry.getKey(), entry.getValue());
                    }
                    // The cvm, resultTlv and finalStatus fields of txn are read immediately after
                    // this call returns.
                    vacThinClient.startTransaction(context, txn, listener, tagCopy);
                    String cvmName = Utils.shortToString((short) -8445);
                    byte[] finalizedTlv;
                    // Without a CVM the tag is stored with a null value; otherwise the CvmType
                    // code is wrapped as a one-byte TLV under the same tag name.
                    if (txn.cvm == null) {
                        finalizedTlv = null;
                    } else {
                        finalizedTlv = Utils.toTlv(cvmName, new byte[] {cvmMap.get(txn.cvm).getCode()});
                        int cvmStep = stepCounter + 39;
                        parityCounter = cvmStep % 128;
                    }
                    txn.resultTlv.put(cvmName, finalizedTlv);
                    String tagKey = Utils.shortToString((short) -8447);
                    // Copies this tag from the shared map into the result tags, so a default
                    // written above also reaches the result.
                    txn.resultTlv.put(tagKey, TagStore.getInstance().getMap().get(tagKey));
                    // Splits the library's result tags into the sensitive and non-sensitive maps
                    // of the shared result.
                    currentResult.sortTags(txn.resultTlv);
                    currentResult.setOutcome(statusMap.get(txn.finalStatus));
                } catch (Exception ex) {
                    // A failure while building or running the transaction marks the result
                    // ABORTED; tags already sorted stay in its maps.
                    currentResult = TransactionResult.getInstance();
                    currentResult.setOutcome(TransactionOutcome.ABORTED);
                    try {
                        Object[] arr = new Object[1];
                        decodeName(arr);
                        Throwable.class.getMethod((String) arr[0], null).invoke(ex, null);
                    } catch (Throwable t) {
                        Throwable cause = t.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw t;
                    }
                }
                // Client data is cleared after both a completed transaction and a handled failure,
                // before the result is returned.
                VACThinClient.getInstance().clearInternalData();
                return currentResult;
            }
            result.nonSensitiveTags.clear();
            result.sensitiveTags.clear();
            result.command = null;
            result.status = null;
            throw null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Looks the type tag up under its full name, then under the name with the leading zero
     * trimmed. A first byte of 0 gives Payment and 32 gives Refund. Any other byte, an empty value
     * or a missing tag gives null.
     */
    private static String getTransactionType(HashMap<String, byte[]> tags) {
        byte[] tlvValue = tags.get(Utils.shortToString((short) 156));
        if (tlvValue == null) {
            tlvValue = tags.get(Utils.trimLeadingZero(Utils.shortToString((short) 156)));
        }
        String type = null;
        if (tlvValue != null) {
            int step = stepCounter;
            int next = step + 97;
            parityCounter = next % 128;
            if (next % 2 == 0) {
                ((VacProcessor) null).superHashCode();
                throw null;
            }
            if (tlvValue.length > 0) {
                byte first = tlvValue[0];
                if (first != 0) {
                    if (first != 32) {
                        return null;
                    }
                    return "Refund";
                }
                step += 91;
                parityCounter = step % 128;
                type = "Payment";
            }
        }
        return type;
    }

    /** Decodes the name of the Throwable method invoked on caught exceptions. */
    private static void decodeName(Object[] out) {
        byte[] data = lookupTable;
        byte[] decoded = new byte[15];
        int i = 0;
        {
            int base = 112;
            int key = 3;
            int pos = 0;
            // Produces 15 bytes as running sums: the first is the starting value, and each later
            // one adds the next lookupTable entry from index 4 to 17, so the table needs at least
            // 18 entries.
            while (true) {
                int val = base;
                key += 1;
                decoded[pos++] = (byte) val;
                if (pos - 15 == 0) {
                    break;
                }
                base += data[key];
            }
            // The String(byte[], int) constructor uses i, which is 0, as the high byte of every
            // char.
            out[0] = new String(decoded, i);
        }
    }

    /**
     * Sets the 18-entry table read by decodeName, together with keyOffset.
     */
    static void initLookupTable() {
        byte[] data = new byte[18];
        data[0] = 7;
        data[1] = -35;
        data[2] = -117;
        data[3] = 74;
        data[4] = 2;
        data[5] = -9;
        data[6] = 5;
        data[7] = 6;
        data[8] = -33;
        data[9] = 33;
        data[10] = -19;
        data[11] = 2;
        data[12] = 8;
        data[13] = -23;
        data[14] = 30;
        data[15] = -17;
        data[16] = 2;
        data[17] = 2;
        lookupTable = data;
        keyOffset = 216;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Adapter the library drives during a transaction. Presence checks and exchanges go to the
     * enclosing processor's transceiver, both interface queries return 1, and start, stop, cancel
     * and activity updates do no reader work here.
     */
    final class CardReader extends EmvReader {

        private static int state = 1;
        private static int counter;

        private CardReader() {
        }

        @Override
        public final int getActiveInterface() {
            int seq = counter;
            int next = seq + 27;
            state = next % 128;
            int nextB = seq + 53;
            state = nextB % 128;
            if (nextB % 2 == 0) {
                throw new ArithmeticException();
            }
            return 1;
        }

        @Override
        public final int getInterfaceType() {
            int next = state + 15;
            int wrapped = counter = next % 128;
            int nextB = wrapped + 13;
            state = nextB % 128;
            if (nextB % 2 == 0) {
                throw new ArithmeticException();
            }
            return 1;
        }

        @Override
        public final boolean isCardPresent() {
            int next = state + 107;
            counter = next % 128;
            // Delegates to the transceiver set by the current process call.
            boolean cardPresent = getReader(VacProcessor.this).isCardPresent();
            int nextB = state + 29;
            counter = nextB % 128;
            if (nextB % 2 != 0) {
                throw null;
            }
            return cardPresent;
        }

        @Override
        public final boolean start() {
            int next = counter + 83;
            int wrapped = state = next % 128;
            int nextB = wrapped + 53;
            counter = nextB % 128;
            return true;
        }

        @Override
        public final byte[] sendAndReceive(byte[] tx) throws Exception {
            int next = state + 111;
            counter = next % 128;
            TransactionResult result = getCurrentResult();
            int n = TransactionResult.sessionGuardIndex + 83;
            TransactionResult.counter = n % 128;
            // Stores a copy of every outgoing command in the shared result, so after a transaction
            // it holds the last command sent.
            result.command = new byte[tx.length];
            Utils.arrayCopy(tx, (short) 0, result.command, (short) 0, (short) tx.length);
            int m = TransactionResult.sessionGuardIndex + 63;
            TransactionResult.counter = m % 128;
            if (m % 2 != 0) {
                throw new ArithmeticException();
            }
            // Exchanges with the card through the caller's transceiver and keeps the reply's
            // status bytes through setStatus; the full reply is returned to the library unchanged.
            byte[] rx = getReader(VacProcessor.this).transceive(tx);
            getCurrentResult().setStatus(rx);
            int nextB = state + 35;
            counter = nextB % 128;
            return rx;
        }

        @Override
        public final void sendCancel() {
            int next = counter + 31;
            state = next % 128;
        }

        @Override
        public final void stop() {
            int next = counter + 59;
            state = next % 128;
        }

        @Override
        public final void updateActivity(Activity activity) {
            int next = counter + 101;
            state = next % 128;
            if (next % 2 == 0) {
                throw null;
            }
        }
    }

    /**
     * Callback passed to startTransaction; its methods only update static counters and keep no
     * transaction data, so process reads results from the Transaction object instead.
     */
    final class TransactionListener implements VACThinClient.TransactionCallback {
        private static int state = 1;
        private static int counter;

        private TransactionListener() {
        }

        @Override
        public final void onCVM(int code, Transaction txn) {
            int next = state + 107;
            counter = next % 128;
        }

        @Override
        public final void onComplete(int code, Transaction txn) {
            int next = counter + 49;
            state = next % 128;
            if (next % 2 == 0) {
                throw new ArithmeticException();
            }
        }

        @Override
        public final void onFailure(int code, Transaction txn) {
            int next = state + 51;
            counter = next % 128;
            if (next % 2 != 0) {
                ((TransactionListener) null).superHashCode();
                throw null;
            }
        }

        @Override
        public final void onProgress(int code, Transaction txn) {
            int next = counter + 5;
            state = next % 128;
            if (next % 2 == 0) {
                throw new ArithmeticException();
            }
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
