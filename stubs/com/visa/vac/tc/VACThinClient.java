// Stand-in for the contactless payment kernel: a plain EMV contactless flow run over the caller's EmvReader.
package com.visa.vac.tc;

import android.content.Context;
import android.util.ArrayMap;

import com.visa.vac.tc.emvconverter.EmvReader;
import com.visa.vac.tc.emvconverter.Transaction;
import com.visa.vac.tc.emvconverter.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Selects the card's first PPSE application, sends GET PROCESSING OPTIONS with the PDOL filled from
 * the terminal tags, reads the records the AFL names, then decides the CVM from the card's CTQ
 * (9F6C) against the terminal's TTQ (9F66) and the outcome from the cryptogram type (9F27).
 */
public final class VACThinClient {

    /** Progress of a transaction; code is the number of APDUs exchanged so far, or 0. */
    public interface TransactionCallback {
        void onCVM(int code, Transaction txn);

        void onComplete(int code, Transaction txn);

        void onFailure(int code, Transaction txn);

        void onProgress(int code, Transaction txn);
    }

    private static VACThinClient instance;
    private Context context;
    /** Terminal and card data of the current transaction, by hex tag. */
    private final HashMap<String, byte[]> data = new HashMap<>();
    private int exchanged;

    private VACThinClient() {
    }

    public static synchronized VACThinClient getInstance() {
        if (instance == null) {
            instance = new VACThinClient();
        }
        return instance;
    }

    /** Must run before startTransaction; configuration, key and listener are not used here. */
    public void init(Context context, String configuration, String key, Object listener) {
        this.context = context;
    }

    public void clearInternalData() {
        data.clear();
        exchanged = 0;
    }

    public void startTransaction(Context context, Transaction txn, TransactionCallback callback,
                                 ArrayMap<String, byte[]> tags) {
        data.clear();
        exchanged = 0;
        data.putAll(tags);
        if (txn.amount != null) {
            data.put("9F02", Utils.getBytes(txn.amount));
        }
        if (txn.transactionType != null) {
            data.put("9C", new byte[] {(byte) ("Refund".equals(txn.transactionType) ? 0x20 : 0x00)});
        }
        EmvReader reader = txn.emvReader;
        String status;
        try {
            status = run(txn, callback, reader);
        } catch (Exception e) {
            status = "TERMINATED";
        } finally {
            reader.stop();
        }
        txn.resultTlv.putAll(data);
        txn.finalStatus = status;
        if ("COMPLETED".equals(status) || "DECLINED".equals(status)) {
            callback.onComplete(0, txn);
        } else {
            callback.onFailure(0, txn);
        }
    }

    private String run(Transaction txn, TransactionCallback callback, EmvReader reader) throws Exception {
        if (this.context == null) {
            return "TERMINATED";
        }
        if (!reader.start() || !reader.isCardPresent()) {
            return "TRYAGAIN";
        }
        byte[] ppse = exchange(reader, select("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)), callback, txn);
        if (ppse == null) {
            return "TERMINATED";
        }
        HashMap<String, byte[]> directory = new HashMap<>();
        parse(ppse, 0, ppse.length, directory);
        byte[] aid = directory.get("4F");
        if (aid == null) {
            return "TERMINATED";
        }
        byte[] fci = exchange(reader, select(aid), callback, txn);
        if (fci == null) {
            return "TRYNEXT";
        }
        parse(fci, 0, fci.length, data);
        byte[] pdol = data.get("9F38");
        byte[] gpo = exchange(reader, command(0x80, 0xA8, 0, 0,
                Utils.toTlv("83", pdol == null ? new byte[0] : dolData(pdol))), callback, txn);
        if (gpo == null) {
            return "TERMINATED";
        }
        if (gpo.length > 2 && gpo[0] == (byte) 0x80) {
            // Format 1: AIP (2 bytes) then the AFL.
            int start = gpo[1] == (byte) 0x81 ? 3 : 2;
            data.put("82", Arrays.copyOfRange(gpo, start, start + 2));
            data.put("94", Arrays.copyOfRange(gpo, start + 2, gpo.length));
        } else {
            parse(gpo, 0, gpo.length, data);
        }
        byte[] afl = data.get("94");
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                byte[] body = exchange(reader, command(0x00, 0xB2, record, (sfi << 3) | 4, null), callback, txn);
                if (body == null) {
                    return "TERMINATED";
                }
                parse(body, 0, body.length, data);
            }
        }
        txn.cvm = cvm(data.get("9F6C"), data.get("9F66"));
        callback.onCVM(0, txn);
        byte[] cid = data.get("9F27");
        if (cid == null || cid.length == 0) {
            return "TERMINATED";
        }
        // Cryptogram type in bits 8-7: AAC (00) declines; TC or ARQC completes.
        if ((cid[0] & 0xC0) == 0 || "CVMDeclined".equals(txn.cvm)) {
            return "DECLINED";
        }
        return "COMPLETED";
    }

    /** CTQ byte 1 asks for online PIN (0x80) or signature (0x40); TTQ byte 1 supports them (0x04, 0x02). */
    private static String cvm(byte[] ctq, byte[] ttq) {
        if (ctq == null || ctq.length == 0) {
            return "CVMNotRequired";
        }
        int asked = ctq[0] & 0xFF;
        int supported = ttq == null || ttq.length == 0 ? 0x06 : ttq[0] & 0xFF;
        if ((asked & 0x80) != 0 && (supported & 0x04) != 0) {
            return "CVMOnlinePIN";
        }
        if ((asked & 0x40) != 0 && (supported & 0x02) != 0) {
            return "CVMSignature";
        }
        return (asked & 0xC0) != 0 ? "CVMDeclined" : "CVMNotRequired";
    }

    /** The values the DOL asks for, each right-justified to its length, zeros where unknown. */
    private byte[] dolData(byte[] dol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < dol.length) {
            int tagEnd = tagEnd(dol, pos);
            String tag = Utils.getHexString(Arrays.copyOfRange(dol, pos, tagEnd));
            int length = dol[tagEnd] & 0xFF;
            pos = tagEnd + 1;
            byte[] value = data.get(tag);
            byte[] field = new byte[length];
            if (value != null) {
                int n = Math.min(length, value.length);
                System.arraycopy(value, value.length - n, field, length - n, n);
            }
            out.write(field, 0, length);
        }
        return out.toByteArray();
    }

    /** Sends one command; the response body when the status word is 9000, else null. */
    private byte[] exchange(EmvReader reader, byte[] command, TransactionCallback callback, Transaction txn)
            throws Exception {
        byte[] response = reader.sendAndReceive(command);
        callback.onProgress(++exchanged, txn);
        int n = response.length;
        if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0) {
            return null;
        }
        return Arrays.copyOf(response, n - 2);
    }

    private static byte[] select(byte[] name) {
        return command(0x00, 0xA4, 0x04, 0x00, name);
    }

    /** A case 2 (no body) or case 4 command APDU, Le 00. */
    private static byte[] command(int cla, int ins, int p1, int p2, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (body != null) {
            out.write(body.length);
            out.write(body, 0, body.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    /** Adds each primitive data object of the BER-TLV range to into (the first of a tag wins), going into templates. */
    private static void parse(byte[] tlv, int from, int to, HashMap<String, byte[]> into) {
        int pos = from;
        while (pos < to) {
            if (tlv[pos] == 0 || tlv[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int tagEnd = tagEnd(tlv, pos);
            boolean constructed = (tlv[pos] & 0x20) != 0;
            String tag = Utils.getHexString(Arrays.copyOfRange(tlv, pos, tagEnd));
            int length = tlv[tagEnd] & 0xFF;
            int valueStart = tagEnd + 1;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (tlv[valueStart++] & 0xFF);
                }
            }
            int valueEnd = Math.min(valueStart + length, to);
            if (constructed) {
                parse(tlv, valueStart, valueEnd, into);
            } else {
                into.putIfAbsent(tag, Arrays.copyOfRange(tlv, valueStart, valueEnd));
            }
            pos = valueEnd;
        }
    }

    /** End of the tag starting at pos: a first byte with its five low bits set goes on while bit 8 is set. */
    private static int tagEnd(byte[] tlv, int pos) {
        if ((tlv[pos++] & 0x1F) == 0x1F) {
            while ((tlv[pos] & 0x80) != 0) {
                pos++;
            }
            pos++;
        }
        return pos;
    }
}
