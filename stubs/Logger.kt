// Stand-in for the IDE platform's logger: writes through java.util.logging.
package com.intellij.openapi.diagnostic

/** A class's logger. */
class Logger(private val delegate: java.util.logging.Logger) {
  fun error(message: String, t: Throwable) = delegate.log(java.util.logging.Level.SEVERE, message, t)
}

inline fun <reified T : Any> logger() = Logger(java.util.logging.Logger.getLogger(T::class.java.name))
