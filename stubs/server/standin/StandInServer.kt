// Stand-in for the servers the app talks to over https (the config API, the stats and report
// collector, the APK download host and the ad config documents), which can't be had here: named
// in README.md. One local HTTP server answers for all of them.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandInServer private constructor(private val http: HttpServer) {
    val port: Int get() = http.address.port

    /** Bodies received by the collector, per path (`/v1/ev`, `/v1/ad`, `/v1/report`). */
    val received = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()

    /** Range headers the file host was asked for, in order. */
    val ranges = CopyOnWriteArrayList<String?>()

    /** The config payload the config API signs and serves; null answers 404. */
    @Volatile var configPayload: String? = null

    private val files = ConcurrentHashMap<String, ByteArray>()

    // Its own key: the app holds only the maker's public key, so it refuses what this signs.
    private val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Serves [body] at [path]: the APK host, the ad config documents, or a raw answer of the config API. */
    fun serve(path: String, body: ByteArray) {
        files[path] = body
    }

    fun received(path: String): List<JSONObject> = received[path].orEmpty()

    fun clear() {
        received.clear()
        ranges.clear()
        files.clear()
        configPayload = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" -> {
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                received.getOrPut(path) { CopyOnWriteArrayList() }.add(JSONObject(body))
                reply(ex, 200, "{}".toByteArray())
            }
            path == "/v1/config" && !files.containsKey(path) -> {
                val payload = configPayload?.toByteArray() ?: return reply(ex, 404, ByteArray(0))
                val sig = Signature.getInstance("SHA256withECDSA").run {
                    initSign(key.private)
                    update(payload)
                    sign()
                }
                val envelope = JSONObject()
                    .put("v", 1)
                    .put("payload", Base64.getEncoder().encodeToString(payload))
                    .put("sig", Base64.getEncoder().encodeToString(sig))
                reply(ex, 200, envelope.toString().toByteArray())
            }
            else -> {
                val file = files[path] ?: return reply(ex, 404, ByteArray(0))
                val range = ex.requestHeaders.getFirst("Range")
                ranges.add(range)
                val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it) }?.groupValues?.get(1)?.toInt()
                if (from == null || from >= file.size) return reply(ex, 200, file)
                ex.responseHeaders.add("Content-Range", "bytes $from-${file.size - 1}/${file.size}")
                reply(ex, 206, file.copyOfRange(from, file.size))
            }
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    companion object {
        private const val PORT_PROPERTY = "standin.port"

        /** Starts a server on this machine and routes every https URL of this JVM to it. */
        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val server = StandInServer(http)
            http.createContext("/") { ex ->
                try {
                    server.handle(ex)
                } catch (t: Throwable) {
                    ex.close()
                }
            }
            http.start()
            System.setProperty(PORT_PROPERTY, server.port.toString())
            routeHttps()
            return server
        }

        /** https://any-host/path is fetched as http://127.0.0.1:port/path; the app's URLs stay as they are. */
        private fun routeHttps() {
            try {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection {
                            val port = System.getProperty(PORT_PROPERTY).toInt()
                            return URL("http", "127.0.0.1", port, u.file).openConnection() as HttpURLConnection
                        }
                    }
                }
            } catch (e: Error) {
                // Already routed in this JVM: the port property points it at the newest server.
            }
        }
    }
}
