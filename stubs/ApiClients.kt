// Stand-in for the Mellum client SDK, over Ktor.
package cloud.jetbrains.ml.mellum.client

import cloud.jetbrains.ml.mellum.client.model.*
import cloud.jetbrains.sdk.http.runtime.client.auth.HttpAuth
import cloud.jetbrains.sdk.http.runtime.client.infrastructure.JcpClientException
import io.ktor.client.HttpClient
import io.ktor.client.call.save
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.*
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.*

/** The Mellum API clients of one server. */
class ApiClients(serverUrl: String, configure: ApiClients.() -> Unit) : AutoCloseable {
  private var credentials = emptyMap<String, HttpAuth>()
  private lateinit var httpClient: HttpClient

  fun setCredentials(credentials: Map<String, HttpAuth>) { this.credentials = credentials }

  fun setHttpClientEngine(engine: HttpClientEngine) { httpClient = HttpClient(engine) }

  init { configure() }

  private val url = System.getProperty("mellum.server.url") ?: serverUrl
  val completionClient = this

  /** Posts the prefix; [block] gets a completion for each line of the answer. */
  suspend fun <R> completeV4(
    request: CodeCompleteApiRequestV3.Builder.() -> Unit,
    block: suspend CompletionEvents.() -> R,
  ): R = httpClient.preparePost("$url/v4/complete") {
    credentials.values.forEach { it.headers().forEach(this::header) }
    setBody(CodeCompleteApiRequestV3.Builder().apply(request).prefix)
  }.execute { response ->
    if (!response.status.isSuccess()) throw JcpClientException("HTTP ${response.status}", response.call.save().response)
    val body = response.bodyAsChannel()
    CompletionEvents(flow { while (true) emit(CodeCompleteApiResponseV4(body.readUTF8Line() ?: break)) }).block()
  }

  override fun close() {
    httpClient.close()
    httpClient.engine.close()
  }
}

/** The completions of one response. */
class CompletionEvents(val events: Flow<CodeCompleteApiResponseV4>)
