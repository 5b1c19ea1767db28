// Stand-in for the contactless kernel's transaction record: inputs set by the caller, results set by the kernel.
package com.visa.vac.tc.emvconverter;

import java.util.HashMap;

public class Transaction {

    /** Amount authorised as 12 hex (BCD) digits. */
    public String amount;
    /** "Payment" or "Refund". */
    public String transactionType;
    public EmvReader emvReader;
    /** CVMNotRequired, CVMSignature, CVMOnlinePIN or CVMDeclined; null until decided. */
    public String cvm;
    /** The data record: every tag (hex name) the kernel holds at the end. */
    public HashMap<String, byte[]> resultTlv = new HashMap<>();
    /** COMPLETED, DECLINED, TERMINATED, TRYAGAIN or TRYNEXT. */
    public String finalStatus;
}
