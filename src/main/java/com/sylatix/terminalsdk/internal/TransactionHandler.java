/*
 * Implements TransactionInterface by checking arguments and the busy state of one shared
 * CardSession, then handing it data. For payment, card reading and PIN change, it marks the
 * session busy and runs it on a new thread. proceedWithMastercardTransaction only stores data;
 * resumeTransactionProcessing parses TDO bytes into TLVs and either resumes or aborts the session;
 * executeCommand forwards an APDU on the caller's thread. Most methods also advance the static
 * counters sequence and lastSequence modulo 128, and many throw when a computed value has the
 * wrong parity. Busy rejections carry messages that decode rebuilds from static tables set in the
 * static initializer.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.TransactionInterface;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.ContentType;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.TransactionType;
import com.sylatix.terminalsdk.utility.TLVUtility;

import java.util.ArrayList;

//将交易接口调用委托给工作运行器的处理程序

final class TransactionHandler implements TransactionInterface {
    /** 指向 CardSession 的工作运行器 */
    private final CardSession runner;

    // 包保护构造函数
    protected TransactionHandler(CardSession transactionRunner) {
        // This one runner receives every call made on the handler, and the thread-starting methods
        // pass this same object as the thread's Runnable.
        runner = transactionRunner;
    }

    @Override
    public final void prepareForTransaction() throws ReaderBusyException {
        // From the initial lastSequence of 1, next is 102, which is even, so the check passes. An
        // odd value makes throw null raise a NullPointerException before the busy check.
        int next = lastSequence + 101;
        sequence = next % 128;
        if (next % 2 != 0) {
            runner.isBusy();
            throw null;
        }
        // This method only reports that the reader is busy; it neither marks nor starts the
        // runner.
        if (runner.isBusy()) {
            throw new ReaderBusyException(decode((short) -7, 803797149, (byte) 43, -1581261468, -96).intern());
        }
        int after = lastSequence + 47;
        sequence = after % 128;
        if (after % 2 != 0) {
            ((TransactionHandler) null).superHashCode();
            throw null;
        }
    }

    /**
     * See {@link TransactionInterface#initiatePayment(PaymentData)}.
     */
    @Override
    public final void initiatePayment(final PaymentData paymentData) throws ReaderBusyException, LibraryCheckedException {
        try {
            int next = lastSequence + 101;
            sequence = next % 128;
            if (next % 2 != 0) {
                throw null;
            }

            // 验证支付数据不为空
            if (paymentData == null) {
                throw new LibraryUncheckedException(ExceptionCode.X6F42);
            }

            // 验证读卡器未繁忙
            if (runner.isBusy()) {
                throw new ReaderBusyException(decode((short) -7, 803797149, (byte) 43, -1581261468, -96).intern());
            }

            // 将必要参数连接到工作运行器
            runner.setPaymentData(paymentData);

            // 启动工作运行器
            Thread thread = new Thread(runner, "");
            // markBusy runs before start, so the flag is set before run can begin on the new
            // thread.
            runner.markBusy();
            thread.start();
            // This step reads sequence, not lastSequence. After a first call from the initial
            // state, sequence is 102, giving 225 and lastSequence 97; that is odd, so no exception
            // is thrown. The thread has already started, so a throw here would not stop it.
            int after = sequence + 123;
            lastSequence = after % 128;
            if (after % 2 == 0) {
                throw new ArithmeticException();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public final void proceedWithMastercardTransaction(PaymentData data, byte[] card) throws ReaderBusyException, LibraryCheckedException {
        try {
            // From the initial lastSequence of 1, next is 2, which is even, so the call proceeds.
            int next = lastSequence + 1;
            sequence = next % 128;
            if (next % 2 != 0) {
                ((TransactionHandler) null).superHashCode();
                throw null;
            }
            // 验证支付数据和卡参数不为空
            if (data == null || card == null) {
                throw new LibraryUncheckedException(ExceptionCode.X6F42);
            }

            // 验证读卡器未繁忙
            if (runner.isBusy()) {
                throw new ReaderBusyException(decode((short) -7, 803797149, (byte) 43, -1581261468, -96).intern());
            }

            // 将必要参数连接到工作运行器
            runner.setPaymentData(data);
            // Unlike initiatePayment, this stores the payment and card data but neither marks the
            // runner busy nor starts a thread.
            runner.setCardData(card);
            int after = lastSequence + 101;
            sequence = after % 128;
            if (after % 2 != 0) {
                throw new ArithmeticException();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * 取消当前操作
     */
    @Override
    public final void abortTransaction() {
        // runner.abort runs before the parity test, so the abort takes effect even on the path
        // that then throws. There is no busy check, so an abort can be requested while a
        // transaction is running.
        int next = lastSequence + 93;
        sequence = next % 128;
        int parity = next % 2;
        runner.abort();
        if (parity != 0) {
            ((TransactionHandler) null).superHashCode();
            throw null;
        }
    }

    @Override
    public final void resumeTransactionProcessing(byte[] data) throws ReaderBusyException, LibraryCheckedException {
        try {
            // Before anything else, invokes a no-argument static method on a class that
            // ReflectionHelper resolves. If that call fails, the TDO data is never parsed, and the
            // exception's cause or the original exception is rethrown.
            try {
                ((Class) ReflectionHelper.invokeObjectMethod(6642, '\0', 38)).getMethod("", null).invoke(null, null);
            } catch (Throwable e) {
                Throwable original;
                Throwable cause;
                causeLookup: {
                    try {
                        // 解码用于从 Throwable 取内部异常的方法名
                        byte[] table = nameBytes;
                        // Uses the same construction as decodeThrowableMethod in CaPublicKey, but
                        // reads nameBytes and keeps the name local.
                        byte[] chars = new byte[8];
                        int step = 4;
                        int value = 103;
                        int position = 0;
                        int index = 4;
                        if (table == null) {
                            index++;
                            value = step + 103 - 9;
                            original = e;
                        } else {
                            original = e;
                        }
                        while (true) {
                            chars[position] = (byte) value;
                            // Stops after eight characters, so nameBytes is read only at indices 4
                            // through 10.
                            if (++position == 8) {
                                cause = (Throwable) Throwable.class.getMethod(new String(chars, 0), null).invoke(e, null);
                                break causeLookup;
                            }
                            byte b = table[index];
                            index++;
                            value = value + b - 9;
                        }
                    } catch (Throwable e3) {
                        Throwable nested = e3.getCause();
                        if (nested != null) {
                            throw nested;
                        }
                        throw e3;
                    }
                }
                if (cause != null) {
                    throw cause;
                }
                throw original;
            }
            // The busy check comes after the reflective call, so a failure of that call takes
            // priority over a busy reader.
            if (runner.isBusy()) {
                throw new ReaderBusyException(decode((short) -113, 803797221, (byte) -114, -1581261485, -96).intern());
            }

            // 验证 TDO
            ArrayList<BerTlv> tlvList = TLVUtility.parseTlv(data, ContentType.TDO,
                    decode((short) 19, 803797286, (byte) 79, -1581261507, -96).intern());
            // When parseTlv returns a list, the runner is marked busy and resumed with it, and no
            // thread is started here. When it returns null, the session is aborted and no
            // exception is thrown.
            if (tlvList != null) {
                runner.markBusy();
                runner.resume(tlvList);
                return;
            }
            int next = sequence + 39;
            lastSequence = next % 128;
            runner.abort();
            int after = lastSequence + 9;
            sequence = after % 128;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public final Object executeCommand(Object commandAPDU) throws ReaderBusyException {
        try {
            // Throws when next is even; the response comes back on the caller's thread and the
            // busy flag is not touched.
            int next = sequence + 65;
            lastSequence = next % 128;
            if (next % 2 == 0) {
                throw new ArithmeticException();
            }
            if (commandAPDU == null) {
                throw new LibraryUncheckedException(ExceptionCode.X6F42);
            }
            if (runner.isBusy()) {
                throw new ReaderBusyException(decode((short) -13, 803797378, (byte) -25, -1581261468, -96).intern());
            }
            // 委托给工作运行器发送命令并获取 R-APDU
            Object responseAPDU = runner.executeCommand(commandAPDU);
            int after = sequence + 115;
            lastSequence = after % 128;
            if (after % 2 == 0) {
                throw new ArithmeticException();
            }
            return responseAPDU;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public final void clean() throws ReaderBusyException, LibraryCheckedException {
        int next = lastSequence + 123;
        sequence = next % 128;
        if (next % 2 != 0) {
            runner.isBusy();
            throw new ArithmeticException();
        }
        // runner.clean runs only after this check, so a busy reader is never cleaned from here.
        if (runner.isBusy()) {
            throw new ReaderBusyException(decode((short) -6, 803797287, (byte) 104, -1581261468, -96).intern());
        }
        // 清理工作运行器
        runner.clean();
        int after = lastSequence + 91;
        sequence = after % 128;
    }

    @Override
    public final void readCard(ArrayList<Tag> tags) throws ReaderBusyException {
        try {
            // Only a null list is rejected; an empty tag list is passed on to the runner.
            int next = lastSequence + 105;
            sequence = next % 128;
            if (tags == null) {
                throw new LibraryUncheckedException(ExceptionCode.X6F42);
            }
            if (runner.isBusy()) {
                throw new ReaderBusyException(decode((short) -7, 803797149, (byte) 43, -1581261468, -96).intern());
            }
            // 将必要参数连接到工作运行器
            runner.setTags(tags);
            // Sets the transaction type to purchase for the card read, whatever an earlier call
            // such as changePin set.
            runner.setTransactionType(TransactionType.TRANSACTION_TYPE_PURCHASE);
            // 启动工作运行器
            Thread thread = new Thread(runner, "");
            runner.markBusy();
            thread.start();
            int after = lastSequence + 33;
            sequence = after % 128;
            if (after % 2 != 0) {
                throw new ArithmeticException();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public final void changePin() throws ReaderBusyException {
        int next = sequence + 25;
        lastSequence = next % 128;
        if (next % 2 == 0) {
            // Both paths set the PIN-change type before any busy check, so a call rejected as busy
            // still leaves that type on the runner.
            runner.setTransactionType(TransactionType.TRANSACTION_TYPE_PINCHANGE);
            runner.isBusy();
            throw new ArithmeticException();
        }

        // 设置 PIN 修改交易类型
        runner.setTransactionType(TransactionType.TRANSACTION_TYPE_PINCHANGE);

        // 验证 Reader 未繁忙
        if (runner.isBusy()) {
            throw new ReaderBusyException(decode((short) -7, 803797149, (byte) 43, -1581261468, -96).intern());
        }

        // 启动工作对象
        Thread thread = new Thread(runner, "");
        runner.markBusy();
        thread.start();
        int after = lastSequence + 43;
        sequence = after % 128;
        if (after % 2 != 0) {
            throw null;
        }
    }

    @Override
    public final String toString() {
        // Returns Object's text for this handler, while still advancing the counters.
        int next = sequence + 97;
        lastSequence = next % 128;
        String s = super.toString();
        int after = sequence + 21;
        lastSequence = after % 128;
        if (after % 2 == 0) {
            throw new ArithmeticException();
        }
        return s;
    }

    // 初始化解码表
    static {
        // initTables runs first, then the counters start at sequence 0 and lastSequence 1, the
        // state the parity traces in this class assume. decode reads xorKey, encodedBytes,
        // offsetKey and delta.
        initTables();

        sequence = 0;

        lastSequence = 1;

        xorKey = 1581261552;

        encodedBytes = new byte[] {};

        offsetKey = -803797149;

        delta = 95;
    }

    // 从编码表解码字符串
    private static String decode(short shift, int start, byte mask, int first, int lengthKey) {
        // Every caller passes -96, and with delta 95 the sum is -1. That selects the lookup path,
        // which reads the length from encodedBytes[start + offsetKey] plus delta, cut to a byte;
        // otherwise the sum itself is the length, and a length of 0 or less returns an empty
        // string. The first character is first + xorKey, and each later one adds (byte + shift) ^
        // mask while walking backwards from start + offsetKey + length - 1. For example, a stored
        // length of 5 at position 0 reads positions 4, 3, 2 and 1.
        StringBuilder sb = new StringBuilder();
        int deltaValue = delta;
        int length = lengthKey + deltaValue;
        int skip = 0;
        int count = 1;
        int lookup;
        if (length == -1) {
            int next = sequence + 105;
            lastSequence = next % 128;
            lookup = 1;
        } else {
            int next = lastSequence + 31;
            sequence = next % 128;
            lookup = 0;
        }
        if (lookup != 0) {
            int next = sequence + 55;
            lastSequence = next % 128;
            byte[] bytes = encodedBytes;
            if (bytes != null) {
                length = (byte) (bytes[offsetKey + start] + deltaValue);
            } else {
                length = (short) (shortTable[offsetKey + start] + deltaValue);
            }
        }
        if (length > 0) {
            int current = sequence;
            int next = current + 113;
            lastSequence = next % 128;
            int base = start + length - 2 + offsetKey;
            if (lookup != 0) {
                current += 113;
                lastSequence = current % 128;
                skip = 1;
            }
            int index = base + skip;
            char c = (char) (first + xorKey);
            sb.append(c);
            for (; count < length; count++) {
                byte[] bytes = encodedBytes;
                int nextIndex;
                if (bytes != null) {
                    nextIndex = index - 1;
                    c += (byte) (bytes[index] + shift) ^ mask;
                    int counter = sequence + 103;
                    lastSequence = counter % 128;
                } else {
                    short[] shorts = shortTable;
                    nextIndex = index - 1;
                    c += (short) (shorts[index] + shift) ^ mask;
                }
                index = nextIndex;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sets nameBytes, which resumeTransactionProcessing reads to build its method name, and sets
     * offset.
     */
    static void initTables() {
        nameBytes = new byte[] {};
        offset = 201;
    }

    /**
     * Erasure lets checked throwables pass through methods that do not declare them; the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }

    private static short[] shortTable;

    private static int xorKey;

    /**
     * Every update stores a sum modulo 128, and each sum adds a positive constant to a value that
     * starts at 0 or 1, so both counters stay within 0 to 127.
     */
    private static int lastSequence;

    private static byte[] encodedBytes;

    private static int sequence;

    public static int offset;

    private static byte[] nameBytes;

    private static int offsetKey;

    private static int delta;
}
