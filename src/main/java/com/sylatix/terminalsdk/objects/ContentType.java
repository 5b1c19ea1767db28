package com.sylatix.terminalsdk.objects;

/**
 * Kinds of TLV content handed to the library.
 */
public enum ContentType {
    /** Transaction data returned by the host to resume a transaction. */
    TDO
}
