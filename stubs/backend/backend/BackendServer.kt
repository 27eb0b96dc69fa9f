/*
 * Stand-in for the app's back end (a server that can't be had): serves from data.json beside this
 * file what the app asks for, each result in the reply format the app's ResponseParser reads, and
 * keeps the requests it got. Run by the tests and by the README's start command, on the port of the
 * app's setting server_domain.
 */
package backend

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer(port: Int, dataFile: File = File("stubs/backend/data.json")) {
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>)

    private val data: JSONObject = JSON.parseObject(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val requests = CopyOnWriteArrayList<Request>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val request = Request(exchange.requestMethod, exchange.requestURI.path, query,
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() })
        requests.add(request)
        val result: String? = when {
            request.path == "/fpl/" && request.method == "POST" && query["h"] == "1" ->
                data.getJSONObject("ip").getJSONObject(exchange.remoteAddress.address.hostAddress)?.toJSONString()
            request.path == "/fpl/" && query["show"] == "1" ->
                JSONObject(mapOf("limb" to countries().map { mapOf("closuren" to it.getString("closuren")) })).toJSONString()
            request.path == "/fpl/" && query["conn"] == "1" -> {
                val code = query["tar"] ?: ""
                JSON.toJSONString(countries().filter { code.isEmpty() || it.getString("closuren").endsWith("&&$code") }
                    .flatMap { it.getJSONArray("servers") })
            }
            request.path == "/fpl/" -> JSON.toJSONString(listOf(0, 0, listOf(data.getJSONObject("ads") ?: 0)))
            request.path == "/ldf/" && query["o"] == "s" -> {
                println("back end: session report g=${query["g"]} z=${query["z"]}")
                ""
            }
            else -> null
        }
        if (result == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val body = JSONObject(mapOf("t" to encode(result))).toJSONString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun countries() = data.getJSONArray("countries").map { it as JSONObject }

    companion object {
        /**
         * The protocol's encoding, the reverse of ResponseParser: the Base64 text's body cut into
         * four equal parts q0..q3 and its tail (length % 4) is sent as q2 q3 q1 q0 tail.
         */
        fun encode(result: String): String {
            val base64 = Base64.getEncoder().withoutPadding().encodeToString(result.toByteArray())
            val tail = base64.substring(base64.length - base64.length % 4)
            val part = (base64.length - tail.length) / 4
            val q = (0..3).map { base64.substring(part * it, part * (it + 1)) }
            return q[2] + q[3] + q[1] + q[0] + tail
        }
    }
}
