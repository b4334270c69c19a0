// Stand-in for the portal's server (portal.example and its API host allevio-portal.example), which cannot be had
// here: a plain HTTP server on 127.0.0.1 with a port of its own, answering what the app reads under the names it
// reads: push-token registration, the app version API, the APK download and a document download that needs the
// session cookie. Tests start it and point AppUpdateHelper.apiBaseUrl and MainActivity.portalBaseUrl at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PortalStandIn : AutoCloseable {
    class Release(val versionCode: Int, val versionName: String, val notes: String, val apk: ByteArray)

    /** The release that api_app_version.php offers; null: none is available. */
    @Volatile var release: Release? = null
    /** The document that musteri-gib-belge-goster.php hands out, to requests carrying [sessionCookie]. */
    @Volatile var document = ByteArray(0)
    @Volatile var sessionCookie = ""

    val tokens = CopyOnWriteArrayList<String>()
    val paths = CopyOnWriteArrayList<String>()
    val cookies = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty()
        paths += path
        cookies += cookie
        var status = 200
        var type = "application/json"
        val body: ByteArray = when (path) {
            "api_push_token.php" -> {
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                form.split('&').map { it.split('=', limit = 2) }.filter { it.size == 2 && it[0] == "token" }
                    .forEach { tokens += URLDecoder.decode(it[1], "UTF-8") }
                "{\"ok\":true}".toByteArray()
            }
            "api_app_version.php" -> versionJson().toString().toByteArray()
            "musteri-apk-indir.php" -> {
                type = "application/vnd.android.package-archive"
                release?.apk ?: ByteArray(0).also { status = 404 }
            }
            "musteri-gib-belge-goster.php" -> {
                type = "application/pdf"
                val given = cookie.split(';').map { it.trim() }
                if (sessionCookie.isNotEmpty() && sessionCookie in given) document else ByteArray(0).also { status = 403 }
            }
            else -> ByteArray(0).also { status = 404 }
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun versionJson(): JSONObject {
        val json = JSONObject().put("", true)
        val offered = release ?: return json.put("available", false)
        return json.put("available", true)
            .put("version_code", offered.versionCode)
            .put("version_name", offered.versionName)
            .put("release_notes", offered.notes)
            .put("download_url", "$baseUrl/musteri-apk-indir.php")
    }

    override fun close() = server.stop(0)
}
