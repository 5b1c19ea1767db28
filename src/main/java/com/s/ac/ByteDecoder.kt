package com.s.ac

object ByteDecoder {
    /** Decodes a hex string (two digits a byte, either case) into its bytes. */
    @JvmStatic
    fun decode(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "odd hex length" }
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
