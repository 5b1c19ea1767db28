package com.sylatix.terminalsdk.iso8825;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of TLV data objects.
 */
public final class TlvList implements Cloneable {

    private final String name;
    private ArrayList<BerTlv> tlvs;

    public TlvList(String name, List<BerTlv> tlvs) {
        this.name = name;
        this.tlvs = new ArrayList<>(tlvs);
    }

    public List<BerTlv> getListOfBerTlv() {
        return tlvs;
    }

    public void addTLVtoList(BerTlv tlv) {
        tlvs.add(tlv);
    }

    /** A copy with its own list, holding the same data objects. */
    @Override
    public TlvList clone() {
        return new TlvList(name, tlvs);
    }
}
