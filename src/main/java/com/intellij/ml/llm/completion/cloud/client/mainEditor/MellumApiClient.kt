package com.intellij.ml.llm.completion.cloud.client.mainEditor

import cloud.jetbrains.ml.mellum.client.model.CodeCompleteApiRequestV3
import cloud.jetbrains.ml.mellum.client.model.CodeCompleteApiResponseV4
import cloud.jetbrains.sdk.http.runtime.client.infrastructure.JcpClientException

import com.intellij.ml.llm.grazie.auth.GrazieAuthFacade
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry

import io.ktor.client.statement.bodyAsText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private val LOG = logger<MellumApiClient>()

/** A client that streams Mellum completions. */
internal interface MellumTransport {
  fun complete(request: CodeCompleteApiRequestV3.Builder.() -> Unit): Flow<CodeCompleteApiResponseV4>

  fun close()
}

/**
 * Dispatches Mellum requests to a client chosen by the auth context:
 *  - a base URL ending in `/service/v5` uses [JbaiMellumClientProvider];
 *  - any other base URL uses [JcpMellumClientProvider], falling back to
 *    [JbaiMellumClientProvider] when it yields no client.
 */
internal object MellumApiClient {
  private fun serverUrl(): String {
    val base = if (Registry.`is`("completion.cloud.mellum.use.staging", false)) {
      "https://api.stgn.jetbrains.ai"
    } else {
      "https://api.jetbrains.ai"
    }
    return "$base/mellum"
  }

  /**
   * Streams a Mellum request through the selected client and forwards each
   * response to the returned [Flow].
   */
  fun complete(
    request: CodeCompleteApiRequestV3.Builder.() -> Unit,
  ): Flow<CodeCompleteApiResponseV4> = flow {
    // Without an auth context the flow completes empty and no request is sent.
    val authContext = GrazieAuthFacade.getInstance().currentGrazieApiAuth() ?: return@flow
    val url = serverUrl()
    // Trailing slashes are trimmed so that a base URL ending in "/service/v5/" still selects the
    // Jbai client.
    val client = if (authContext.baseUrl.trimEnd('/').endsWith("/service/v5")) {
      JbaiMellumClientProvider.get(authContext, url)
    } else {
      JcpMellumClientProvider.get(authContext, url) ?: JbaiMellumClientProvider.get(authContext, url)
    } ?: return@flow
    try {
      client.complete(request).collect { emit(it) }
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      // Log the HTTP status and response body of a failed request, if any,
      // before rethrowing.
      if (t is JcpClientException) {
        val response = t.response
        if (response != null) {
          // If reading the body fails without cancellation, a placeholder stands in, so the original
          // exception is still logged and rethrown.
          val bodyText = runCatching { response.bodyAsText() }.getOrElse { e ->
            if (e is CancellationException) throw e
            "<unavailable: ${e.message}>"
          }
          // The body is cut to at most 2000 characters to keep the log entry bounded.
          LOG.error(
            "Mellum request failed: HTTP ${response.status.value} ${response.status.description}, " +
              "url=${response.call.request.url}, body=${bodyText.take(2000)}",
            t,
          )
          throw t
        }
        else {
          LOG.error("Mellum request failed without an HTTP response", t)
          throw t
        }
      }
      else {
        LOG.error("Mellum request failed", t)
        throw t
      }
    }
  }
}
