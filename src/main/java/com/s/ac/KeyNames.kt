package com.s.ac

/** Tags read from a directory entry during application selection. */
enum class KeyNames(val bytes: ByteArray) {
    /** ADF name: the application identifier. */
    APPLICATION_ID(byteArrayOf(0x4F)),

    /** Application priority indicator: its low nibble orders the candidates. */
    TYPE_CODE(byteArrayOf(0x87.toByte())),
}
