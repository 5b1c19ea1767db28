package com.s.ac

object ByteUtils {
    /** The first count bytes of bytes, or all of them when it is shorter. */
    @JvmStatic
    fun take(bytes: ByteArray, count: Int): ByteArray = bytes.copyOf(minOf(count, bytes.size))
}
