package com.app.loader

/** Resolves the app's classes by entries of an encoded name table that this build does not hold. */
object ClassResolver {
    @JvmStatic
    fun resolve(key: Char, offset: Int, length: Int): Any =
        throw ClassNotFoundException("name table entry $offset is not available")
}
