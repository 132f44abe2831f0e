// Stand-in for the Mellum client SDK's error.
package cloud.jetbrains.sdk.http.runtime.client.infrastructure

/** A request answered with a status that is not a success. */
class JcpClientException(message: String, val response: io.ktor.client.statement.HttpResponse?) : Exception(message)
