// Stand-in for the Mellum server, not rebuilt: given its token, or `Bearer` and it, in a header,
// it completes the prefix's last word with its other words.
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A plain completion model served at [url]. */
class MellumServer(token: String) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val headers = exchange.requestHeaders.values.flatten()
      val authorized = token in headers || "Bearer $token" in headers
      val words = exchange.requestBody.reader().readText().split(Regex("\\W+"))
      val last = words.last()
      val body = if (!authorized) "invalid token" else words.distinct()
        .filter { it.length > last.length && it.startsWith(last) }.joinToString("") { it.drop(last.length) + "\n" }
      exchange.sendResponseHeaders(if (authorized) 200 else 401, 0)
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
