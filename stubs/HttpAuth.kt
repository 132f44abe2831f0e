// Stand-in for the Mellum client SDK's credentials.
package cloud.jetbrains.sdk.http.runtime.client.auth

/** Credentials sent as request headers. */
fun interface HttpAuth {
  fun headers(): Map<String, String>
}

/** A bearer token. */
class HttpBearerAuth(private val token: String) : HttpAuth {
  override fun headers() = mapOf("Authorization" to "Bearer $token")
}
