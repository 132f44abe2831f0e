/*
 * Starts a local completion server that accepts token t, points the client at it, signs in with
 * that token and prints each completion for the joined arguments.
 */
import com.intellij.ml.llm.activation.facade.LlmApiAuthContext
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MellumApiClient
import com.intellij.ml.llm.grazie.auth.GrazieAuthFacade
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = MellumServer("t").use {
  System.setProperty("mellum.server.url", it.url)
  GrazieAuthFacade.authContext = LlmApiAuthContext("https://example.com", mapOf("Authorization" to "Bearer t"))
  runBlocking { MellumApiClient.complete { prefix = args.joinToString(" ") }.collect { println(it.text) } }
}
