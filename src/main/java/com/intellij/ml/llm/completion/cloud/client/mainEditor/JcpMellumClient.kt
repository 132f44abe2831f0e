package com.intellij.ml.llm.completion.cloud.client.mainEditor

import cloud.jetbrains.ml.mellum.client.ApiClients
import cloud.jetbrains.ml.mellum.client.model.CodeCompleteApiRequestV3
import cloud.jetbrains.ml.mellum.client.model.CodeCompleteApiResponseV4
import cloud.jetbrains.sdk.http.runtime.client.auth.HttpAuth
import cloud.jetbrains.sdk.http.runtime.client.auth.HttpBearerAuth
import com.intellij.ml.llm.activation.data.model.SimpleHttpHeaders
import com.intellij.ml.llm.activation.facade.LlmApiAuthContext
import com.intellij.util.net.ssl.CertificateManager
import io.ktor.client.engine.java.Java
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** An HTTP engine with the SSL context of the IDE [CertificateManager]. */
private fun ideHttpClientEngine() = Java.create {
  config {
    sslContext(CertificateManager.getInstance().sslContext)
  }
}

/**
 * Mellum transport over [ApiClients]. The HTTP client uses the SSL context of the IDE
 * [CertificateManager], so the IDE trust store applies.
 */
private class JcpMellumClient(
  serverUrl: String,
  token: String,
) : MellumTransport {

  private val apiClients = ApiClients(serverUrl = serverUrl) {
    setCredentials(mapOf("JcpBearerJwt" to HttpBearerAuth(token)))
    setHttpClientEngine(ideHttpClientEngine())
  }

  override fun complete(request: CodeCompleteApiRequestV3.Builder.() -> Unit): Flow<CodeCompleteApiResponseV4> =
    flow {
      apiClients.completionClient.completeV4(request) {
        // Events are re-emitted inside the completeV4 block, so collection happens while that call
        // is active.
        events.collect { emit(it) }
      }
    }

  override fun close() {
    apiClients.close()
  }
}

/**
 * The server URL and token a cached [JcpMellumClient] was created with.
 */
private data class JcpMellumClientKey(
  val serverUrl: String,
  val token: String,
)

/**
 * Provides a shared stateful [JcpMellumClient].
 */
internal object JcpMellumClientProvider {

  private val mutex = Mutex()
  private var client: Pair<JcpMellumClientKey, JcpMellumClient>? = null

  suspend fun get(
    authContext: LlmApiAuthContext,
    serverUrl: String,
  ): MellumTransport? {
    // With no Authorization header or no extracted token, no client is created and null is
    // returned.
    val token = authContext.authHeaders
      .get("Authorization")
      ?.authorizationToken()
      ?: return null

    val key = JcpMellumClientKey(serverUrl = serverUrl, token = token)

    // The mutex makes the compare-and-replace atomic, so concurrent callers never create two
    // clients for the same key.
    return mutex.withLock {
      val existing = client
      // Data class equality compares both the server URL and the token.
      if (existing != null && existing.first == key) {
        return@withLock existing.second
      }

      // Only one client is kept. A changed URL or token closes the previous client before its
      // replacement is created and stored.
      existing?.second?.close()
      val created = JcpMellumClient(serverUrl = serverUrl, token = token)
      client = key to created
      return@withLock created
    }
  }
}

/** The token of a `Bearer <token>` Authorization value, or null. */
private fun String.authorizationToken(): String? =
  if (startsWith("Bearer ", ignoreCase = true)) substring(7).trim().ifEmpty { null } else null

/**
 * Provides a transport that sends the auth headers as they are, or null without headers. Each
 * request opens and closes its own [ApiClients].
 */
internal object JbaiMellumClientProvider {
  suspend fun get(authContext: LlmApiAuthContext, serverUrl: String): MellumTransport? {
    val headers = authContext.authHeaders.ifEmpty { return null }
    return object : MellumTransport {
      override fun complete(request: CodeCompleteApiRequestV3.Builder.() -> Unit) = flow {
        ApiClients(serverUrl = serverUrl) {
          setCredentials(mapOf("Headers" to HttpAuth { headers }))
          setHttpClientEngine(ideHttpClientEngine())
        }.use { it.completionClient.completeV4(request) { events.collect { event -> emit(event) } } }
      }

      override fun close() = Unit
    }
  }
}
