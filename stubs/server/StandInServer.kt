// Stand-in for the two hosts the app talks to and that cannot be reached here: the VendorHub CRM
// REST backend (https://crm.vendorhub.example/api/...) and the SmartConnect POS card terminal
// service (https://api.smart-connect.cloud/POS/...). Also serves the uploaded files.
// A small HTTP server on 127.0.0.1 for the tests and the local start; not compiled into the app.
// Every reply is computed from the in-memory State, which starts from stubs/server/seed.json.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A reply with a non-2xx status; the body is `{"message": ..., "error": ...}`. */
class ApiError(val status: Int, message: String) : Exception(message)

/** One parsed request: text fields from JSON, form or multipart bodies, and uploaded files. */
class Req(
    val method: String,
    val path: String,
    val headers: Map<String, List<String>>,
    val fields: JsonObject,
    val files: Map<String, Upload>
) {
    /** A field as text ("" when absent or null). */
    fun str(name: String): String {
        val v = fields.get(name) ?: return ""
        return if (v.isJsonNull) "" else if (v.isJsonPrimitive) v.asString else v.toString()
    }

    fun has(name: String) = fields.has(name) && !fields.get(name).isJsonNull

    fun required(name: String): String = str(name).trim().ifEmpty { throw ApiError(422, "The $name field is required.") }

    fun int(name: String): Int = required(name).toIntOrNull() ?: throw ApiError(422, "The $name must be a number.")

    fun amount(name: String): Double {
        val v = required(name).toDoubleOrNull() ?: throw ApiError(422, "The $name must be a number.")
        if (v < 0) throw ApiError(422, "The $name must not be negative.")
        return v
    }

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
}

/** A reply body and its content type. */
class Reply(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun json(o: JsonElement, status: Int = 200) =
            Reply(status, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))
    }
}

/** Builds a JSON object; values may be String, Number, Boolean, null, JsonElement, List or Map. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) o.add(k, json(v))
    return o
}

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(json(it)) } }
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), json(x)) } }
    else -> Gson().toJsonTree(v)
}

class StandInServer(private val seedPath: String = "stubs/server/seed.json") {

    private var server: HttpServer? = null
    private val lock = Any()

    /** The current state; replaced by [reset]. */
    @Volatile var state: State = State.load(seedPath)
        private set

    /**
     * When true, POS transactions settle as accepted (`OK-ACCEPTED`); otherwise as declined
     * (`OK-DECLINED`). Only a test sets it; [reset] clears it.
     */
    @Volatile var acceptPayments = false

    val port: Int get() = server?.address?.port ?: throw IllegalStateException("not started")

    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val crm = CrmApi(this)
    private val pos = PosApi(this)

    /** Starts on 127.0.0.1; port 0 picks a free port (read it from [port] / [baseUrl]). */
    fun start(port: Int = 0): StandInServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        server = null
    }

    /** Reloads the seed: every change made through the API is dropped. */
    fun reset() {
        synchronized(lock) {
            state = State.load(seedPath)
            acceptPayments = false
        }
    }

    /** The URL a stored file is served back under. */
    fun fileUrl(name: String) = if (name.isEmpty()) "" else "$baseUrl/uploads/$name"

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val req = parse(exchange)
            synchronized(lock) { route(req) }
        } catch (e: ApiError) {
            Reply.json(obj("message" to e.message, "error" to e.message), e.status)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.json(obj("message" to "Server error: $e", "error" to "Server error: $e"), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(req: Req): Reply {
        val p = req.path
        return when {
            p.startsWith("/api/") -> Reply.json(crm.handle(req, p.removePrefix("/api/").trimEnd('/')))
            p.startsWith("/POS/") -> pos.handle(req, p.removePrefix("/POS/"))
            p.startsWith("/uploads/") && req.method == "GET" -> {
                val f = state.uploads[p.removePrefix("/uploads/")] ?: throw ApiError(404, "File not found")
                Reply(200, f.contentType, f.bytes)
            }
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun parse(exchange: HttpExchange): Req {
        val body = exchange.requestBody.use { it.readBytes() }
        val headers = exchange.requestHeaders
        // Volley may send two Content-Type values (the hand-set one and the body's own).
        val types = headers.entries.filter { it.key.equals("Content-Type", true) }.flatMap { it.value }
            .flatMap { it.split(Regex(",(?=\\s*[a-z]+/)")) }.map { it.trim() }
        val fields = JsonObject()
        val files = mutableMapOf<String, Upload>()
        val text = String(body, Charsets.UTF_8).trim()
        // Without a multipart Content-Type the boundary is the body's first line.
        val multipart = types.firstOrNull { it.startsWith("multipart/form-data", true) }
            ?: if (text.startsWith("--") && text.contains("Content-Disposition: form-data", true))
                "multipart/form-data; boundary=" + text.lineSequence().first().trim().removePrefix("--") else null
        when {
            body.isEmpty() -> {}
            multipart != null -> Multipart.parse(multipart, body, fields, files)
            text.startsWith("{") -> Gson().fromJson(text, JsonObject::class.java).entrySet().forEach { fields.add(it.key, it.value) }
            types.any { it.startsWith("application/x-www-form-urlencoded", true) } || text.contains('=') -> form(text, fields)
        }
        exchange.requestURI.rawQuery?.let { form(it, fields) }
        return Req(exchange.requestMethod.uppercase(), exchange.requestURI.path, headers, fields, files)
    }

    private fun form(text: String, into: JsonObject) {
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val k = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val v = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            if (!into.has(k)) into.addProperty(k, v)
        }
    }
}

/** Minimal multipart/form-data reader: text parts become fields, parts with a filename files. */
object Multipart {
    fun parse(contentType: String, body: ByteArray, fields: JsonObject, files: MutableMap<String, Upload>) {
        val boundary = contentType.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("boundary=", true) }?.substringAfter('=')?.trim('"')
            ?: throw ApiError(400, "Missing multipart boundary")
        // ISO-8859-1 keeps one char per byte, so file bytes survive the split.
        val all = String(body, Charsets.ISO_8859_1)
        for (part in all.split("--$boundary")) {
            if (part.startsWith("--")) break
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val head = part.substring(0, headerEnd)
            var content = part.substring(headerEnd + 4)
            if (content.endsWith("\r\n")) content = content.dropLast(2)
            val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: continue
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val bytes = content.toByteArray(Charsets.ISO_8859_1)
            if (filename != null) {
                val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }
                    ?.substringAfter(':')?.trim() ?: Dates.contentType(filename)
                files[name] = Upload(filename, type, bytes)
            } else {
                fields.addProperty(name, String(bytes, Charsets.UTF_8))
            }
        }
    }
}
