package com.sylatix.terminalsdk.emv;

/**
 * Definition of one EMV data element, as read from a tag table.
 */
public final class Tag {

    /** Data formats of EMV data elements. */
    public enum Format {
        A, AN, ANS, B, CN, N
    }

    /** Sources that may update a data element: kernel, terminal signals ACT and DET, response APDU. */
    public enum SourceSignal {
        K, ACT, DET, RA
    }

    private final byte[] tag;
    private final Format format;
    private final int minLen;
    private final int maxLen;
    private final String name;
    private final String[] template;
    private final int blockSize;
    private final SourceSignal[] updateSources;
    private final String error;

    public Tag(byte[] tag, Format format, int minLen, int maxLen, String name, String[] template, int blockSize,
               SourceSignal[] updateSources, String error) {
        this.tag = tag;
        this.format = format;
        this.minLen = minLen;
        this.maxLen = maxLen;
        this.name = name;
        this.template = template;
        this.blockSize = blockSize;
        this.updateSources = updateSources;
        this.error = error;
    }

    public Tag(byte[] tag, Format format, int minLen, int maxLen, String name, String[] template, int blockSize,
               String error) {
        this(tag, format, minLen, maxLen, name, template, blockSize, new SourceSignal[0], error);
    }

    public Format getFormat() {
        return format;
    }
}
