// Stand-in for the IDE platform's certificate manager: the JVM's default SSL context.
package com.intellij.util.net.ssl

/** The IDE trust store. */
object CertificateManager {
  fun getInstance() = this

  val sslContext get() = javax.net.ssl.SSLContext.getDefault()
}
