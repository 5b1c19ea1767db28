/*
 * Abstracts the card link: a presence check and a raw command/response exchange.
 */
package com.s.emv;

public interface CardTransceiver {

    boolean isCardPresent();

    byte[] transceive(byte[] pCommand);
}
