/*
 * Tests drive MellumApiClient.complete against a local server that accepts token t, setting the
 * shared GrazieAuthFacade auth context before each call. The companion starts one server for the
 * whole class and publishes its URL in the mellum.server.url system property.
 */
import cloud.jetbrains.sdk.http.runtime.client.infrastructure.JcpClientException
import com.intellij.ml.llm.activation.facade.LlmApiAuthContext
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MellumApiClient
import com.intellij.ml.llm.grazie.auth.GrazieAuthFacade
import java.io.ByteArrayOutputStream
import java.util.logging.*
import kotlin.test.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking

/** MellumApiClient's job, its routes and its error path, against the Mellum server stand-in. */
class MellumApiClientTest {
  private fun complete(baseUrl: String?, vararg headers: Pair<String, String>): List<String> {
    GrazieAuthFacade.authContext = baseUrl?.let { LlmApiAuthContext(it, mapOf(*headers)) }
    // The server splits the prefix on non-word characters, and its last word is cou; only count
    // extends it, so the first answer line is nt.
    return runBlocking { MellumApiClient.complete { prefix = "val count = 1; cou" }.take(1).toList().map { it.text } }
  }

  @Test
  fun completesThroughEachRoute() {
    // Only the bearer-token client sends the wrong token alone.
    assertEquals(listOf("nt"), complete("https://a/service/v5/", "Authorization" to "Bearer no", "X" to "t"))
    assertEquals(listOf("nt"), complete("https://a", "X" to "t"))
    assertEquals(emptyList(), complete("https://a"))
    assertEquals(emptyList(), complete(null))
  }

  @Test
  fun logsAndRethrowsFailedRequest() {
    val out = ByteArrayOutputStream()
    val handler = StreamHandler(out, SimpleFormatter()).also(log::addHandler)
    assertEquals(listOf("nt"), complete("https://a", "Authorization" to "Bearer t"))
    assertFailsWith<JcpClientException> { complete("https://a", "Authorization" to "Bearer no") }
    handler.flush()
    // SimpleFormatter writes its source line first, so the level and message are on the second
    // line, index 1.
    assertContains("$out".lines()[1], "HTTP 401 Unauthorized, url=${server.url}/v4/complete, body=invalid token")
  }

  companion object {
    private val server = MellumServer("t").also { System.setProperty("mellum.server.url", it.url) }
    private val log = Logger.getLogger(MellumApiClient::class.java.name)
  }
}
