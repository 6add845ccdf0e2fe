// Stand-in for the app's server (stubs/): one JDK HttpServer that answers both the DictionaryApi paths
// (api/...) and the DownloadApi paths (download, download/chinese-subtitle, /health/proxy,
// task/reanalyze) and the pronunciations' dictvoice (spoken by espeak-ng), computing every answer from
// the request and stubs/data, and serving the files it names under files/. Run it with main (port,
// default 8081) or start it in-process in tests.
package com.jalnono.laoxueng.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * stubs/data when run from the project root; the system property stub.data or the environment
 * variable STUB_DATA_DIR override it, and data/ is tried too when run from inside stubs/.
 */
fun defaultDataDir(): File {
    (System.getProperty("stub.data") ?: System.getenv("STUB_DATA_DIR"))?.let { return File(it) }
    return listOf("stubs/data", "data", "../stubs/data").map(::File)
        .firstOrNull { File(it, "videos.json").isFile } ?: File("stubs/data")
}

class StubServer(val dataDir: File = defaultDataDir()) {
    private val state = StubState(dataDir)
    private val routes = apiRoutes()
    private val requestIds = AtomicLong()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The words and phrases that dictvoice was asked to speak, oldest first. */
    val spokenWords: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    /** Prints one line per request; main turns it on. */
    var log = false

    /** What /health/proxy reports; tests may turn it off to see the unhealthy answer. */
    var proxyHealthy: Boolean
        get() = synchronized(state) { state.proxyHealthy }
        set(value) = synchronized(state) { state.proxyHealthy = value }

    val port: Int get() = server?.address?.port ?: error("StubServer is not started")

    /** Both DictionaryService base URLs point here, e.g. "http://127.0.0.1:8081/". */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Port 0 picks a free port. */
    fun start(port: Int = 0, host: String = "127.0.0.1"): StubServer {
        check(server == null) { "StubServer is already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        val requestId = "stub-%06d".format(requestIds.incrementAndGet())
        val path = URLDecoder.decode(ex.requestURI.rawPath, Charsets.UTF_8).trim('/')
        val reply = try {
            // URLs handed out follow the address the client used (127.0.0.1 in tests, 10.0.2.2 from an emulator).
            val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port") + "/"
            if (path.startsWith("files/") && ex.requestMethod in setOf("GET", "HEAD")) {
                serveFile(ex, path.removePrefix("files/"), requestId)
                return
            }
            val call = Call(ex, base)
            if (path == "dictvoice" && ex.requestMethod == "GET") {
                serveVoice(ex, call.query["audio"].orEmpty(), requestId)
                return
            }
            val route = routes.firstOrNull { it.method == ex.requestMethod && it.path.matches(path) }
                ?: fail(404, "not_found", "接口不存在: ${ex.requestMethod} /$path")
            synchronized(state) { route.handler(state, call, route.path.matchEntire(path)!!.groupValues) }
        } catch (e: ApiError) {
            Reply(e.status, e.body)
        } catch (e: Exception) {
            Reply(500, mapOf("error" to "server_error", "message" to e.toString()))
        }
        if (log) println("${ex.requestMethod} /$path -> ${reply.status}")
        val bytes = outGson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.responseHeaders.add("x-request-id", requestId)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * The voice service's dictvoice?audio=WORD: a WAV of the word or phrase, spoken by Debian's
     * espeak-ng. Each asked word is kept in spokenWords; a failure becomes handle's JSON error.
     */
    private fun serveVoice(ex: HttpExchange, words: String, requestId: String) {
        spokenWords += words
        val wav = File.createTempFile("voice", ".wav")
        try {
            val done = ProcessBuilder("espeak-ng", "-w", wav.path, words).redirectErrorStream(true).start()
                .apply { inputStream.readBytes() }.waitFor() == 0
            if (!done || wav.length() == 0L) fail(500, "server_error", "espeak-ng 未能朗读: $words")
            sendBytes(ex, wav.readBytes(), "audio/wav", requestId, "dictvoice")
        } finally {
            wav.delete()
        }
    }

    /** Serves stubs/data/files with single byte ranges, which players use to seek. */
    private fun serveFile(ex: HttpExchange, rel: String, requestId: String) {
        val root = File(dataDir, "files").canonicalFile
        val file = File(root, rel).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) {
            val body = outGson.toJson(mapOf("error" to "not_found", "message" to "文件不存在: $rel")).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            return
        }
        val type = when (file.extension) {
            "json" -> "application/json; charset=utf-8"
            "srt" -> "application/x-subrip; charset=utf-8"
            "wav" -> "audio/wav"
            "png" -> "image/png"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        sendBytes(ex, file.readBytes(), type, requestId, "files/$rel")
    }

    private fun sendBytes(ex: HttpExchange, bytes: ByteArray, type: String, requestId: String, label: String) {
        var from = 0
        var to = bytes.size - 1
        var status = 200
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) from = (bytes.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0)
            else { from = a.toInt(); if (b.isNotEmpty()) to = minOf(b.toInt(), bytes.size - 1) }
            if (from > to) {
                ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
                ex.sendResponseHeaders(416, -1)
                ex.close()
                return
            }
            status = 206
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("x-request-id", requestId)
        if (log) println("${ex.requestMethod} /$label -> $status")
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", (to - from + 1).toString())
            ex.sendResponseHeaders(status, -1)
            ex.close()
            return
        }
        ex.sendResponseHeaders(status, (to - from + 1).toLong())
        ex.responseBody.use { it.write(bytes, from, to - from + 1) }
    }
}

internal class Reply(val status: Int, val body: Any?)

internal class ApiError(val status: Int, val body: Any) : RuntimeException()

/** Error bodies carry "message" (which the app shows) and a short "error" code. */
internal fun fail(status: Int, error: String, message: String): Nothing =
    throw ApiError(status, mapOf("error" to error, "message" to message))

internal class Route(val method: String, val path: Regex, val handler: StubState.(Call, List<String>) -> Reply)

internal class Call(private val ex: HttpExchange, val base: String) {
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv ->
            val k = kv.substringBefore('=')
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(kv.substringAfter('=', ""), Charsets.UTF_8)
        }

    val body: JsonObject by lazy {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(text).asJsonObject }
            .getOrElse { fail(400, "bad_request", "请求体不是有效的 JSON 对象") }
    }

    val bearer: String? get() = ex.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    fun url(path: String?): String? = path?.let { base + "files/" + it }

    fun intQuery(name: String): Int? = query[name]?.takeIf { it.isNotBlank() }?.let {
        it.toIntOrNull() ?: fail(400, "bad_request", "参数 $name 必须是整数")
    }

    fun str(name: String): String? = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    fun int(name: String): Int? = str(name)?.trim()?.toIntOrNull()
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8081
    val host = args.getOrNull(1) ?: "127.0.0.1"
    val server = StubServer().apply { log = true }.start(port, host)
    println("Stand-in server for the app: ${server.baseUrl} (data: ${server.dataDir.absolutePath})")
    if (host != "127.0.0.1") println("Listening on $host; an Android emulator reaches it at http://10.0.2.2:$port/")
    Thread.currentThread().join()
}
