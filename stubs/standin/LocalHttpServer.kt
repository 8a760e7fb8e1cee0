/*
 * Stand-in plumbing shared by the backend and ESP32 stand-ins: a small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) on [port], 0 for a free one; each request goes to handle().
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

abstract class LocalHttpServer(port: Int) {
    class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** "METHOD /path" of each request answered, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** [path] without the query; [query] holds its decoded parameters. */
    protected abstract fun handle(method: String, path: String, query: Map<String, String>, body: String): Reply

    protected fun json(code: Int, vararg fields: Pair<String, Any?>) =
        Reply(code, JSONObject(mapOf(*fields)).toString().toByteArray())

    fun start() {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
            val reply = try {
                handle(exchange.requestMethod, exchange.requestURI.path, query, exchange.requestBody.reader().readText())
            } catch (e: Exception) {
                json(400, "success" to false, "error" to e.toString())
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.code, reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
