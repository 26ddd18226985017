// Stand-in for the app's own backend (see BackendServer.kt): the request and reply helpers it uses
// over the JDK's com.sun.net.httpserver.
package co.oblatia.server

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** One request: verb, decoded path segments, query, body (form or JSON) and cookies. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()

    /** Segments of the raw path, each decoded on its own, so an encoded "/" stays in its segment. */
    val segments: List<String> = exchange.requestURI.rawPath.trim().split('/').filter { it.isNotEmpty() }.map { decode(it) }

    val query: Map<String, List<String>> = parsePairs(exchange.requestURI.rawQuery)

    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    private val form: Map<String, List<String>> by lazy {
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.contains("x-www-form-urlencoded")) parsePairs(body) else emptyMap()
    }

    /** Set after routing: the values of the {name} segments of the matched route. */
    var params: Map<String, String> = emptyMap()

    fun q(name: String): String? = query[name]?.firstOrNull()
    fun qLong(name: String): Long? = q(name)?.trim()?.toLongOrNull()
    fun qInt(name: String, default: Int): Int = q(name)?.trim()?.toIntOrNull() ?: default
    fun form(name: String): String? = form[name]?.firstOrNull()
    fun formAll(name: String): List<String> = form[name].orEmpty()
    fun param(name: String): String = params[name].orEmpty()
    fun paramLong(name: String): Long? = params[name]?.trim()?.toLongOrNull()

    fun json(): JsonElement? = try {
        if (body.isBlank()) null else JsonParser.parseString(body)
    } catch (e: Exception) {
        null
    }

    /**
     * Every value sent for a cookie name, over all Cookie headers. The app sends back the raw
     * Set-Cookie strings it stored ("session_id=...; Path=/"), so attribute pairs are skipped.
     */
    fun cookies(name: String): List<String> {
        val values = ArrayList<String>()
        for (header in exchange.requestHeaders["Cookie"].orEmpty()) {
            for (part in header.split(';')) {
                val eq = part.indexOf('=')
                if (eq <= 0) continue
                if (part.substring(0, eq).trim() == name) {
                    val value = part.substring(eq + 1).trim().trim('"')
                    if (value.isNotEmpty()) values.add(value)
                }
            }
        }
        return values
    }

    companion object {
        fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        fun parsePairs(raw: String?): Map<String, List<String>> {
            val map = LinkedHashMap<String, MutableList<String>>()
            if (raw.isNullOrEmpty()) return map
            for (pair in raw.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val key = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8")
                val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                map.getOrPut(key) { ArrayList() }.add(value)
            }
            return map
        }
    }
}

/** A reply: status, a body (a JSON-able value, raw bytes or nothing), extra headers. */
class Reply(
    val status: Int,
    val body: Any? = null,
    val contentType: String = "application/json; charset=utf-8",
    val headers: List<Pair<String, String>> = emptyList()
) {
    companion object {
        fun ok(body: Any?) = Reply(200, body)
        fun error(status: Int, message: String) = Reply(status, mapOf("message" to message, "detail" to message))
        fun noContent() = Reply(204)
    }
}

/** A route: verb and a path pattern whose "{name}" segments match any one segment. */
class Route(val method: String, pattern: String, val handler: (Call) -> Reply) {
    private val parts = pattern.split('/').filter { it.isNotEmpty() }

    fun match(call: Call): Map<String, String>? {
        if (call.method != method || call.segments.size != parts.size) return null
        val found = HashMap<String, String>()
        for (i in parts.indices) {
            val part = parts[i]
            if (part.startsWith("{")) found[part.trim('{', '}')] = call.segments[i]
            else if (part != call.segments[i]) return null
        }
        return found
    }
}
