package com.stripe.jvmcore.logging.terminal.log

import java.util.logging.Level
import java.util.logging.Logger

/**
 * A tagged logger for SDK classes, written through java.util.logging so it works on the JVM and
 * on Android alike.
 */
class Log private constructor(private val logger: Logger) {
    fun d(message: String) = logger.log(Level.FINE, message)

    fun i(message: String) = logger.log(Level.INFO, message)

    fun w(message: String, throwable: Throwable? = null) = logger.log(Level.WARNING, message, throwable)

    fun e(message: String, throwable: Throwable? = null) = logger.log(Level.SEVERE, message, throwable)

    companion object {
        @JvmStatic
        fun getLogger(clazz: Class<*>): Log = Log(Logger.getLogger(clazz.name))
    }
}
