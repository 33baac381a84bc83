// Stand-in for the SDK's backend (which can't be had here): an HTTP server on 127.0.0.1 and a free
// port that keeps tracks in memory and answers the synchronization calls. Compiled with the tests.
package com.zendelix.backend

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant

class TracksBackend : AutoCloseable {

    private val mapper = jacksonObjectMapper()
    private val tracks = LinkedHashMap<String, ObjectNode>()
    private var lastId = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * The base address to give the SDK as its apiUrl.
     */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/sync/tracks") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /**
     * The tracks the server holds, by id.
     */
    fun tracks(): Map<String, ObjectNode> = synchronized(tracks) { tracks.toMap() }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val id = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/sync/tracks").trim('/'), "UTF-8")
        val (status, body) = synchronized(tracks) {
            when (exchange.requestMethod) {
                "POST" -> store("track-${++lastId}", exchange)
                "PUT" -> if (id in tracks) store(id, exchange) else notFound(id)
                "DELETE" -> if (tracks.remove(id) != null) 204 to null else notFound(id)
                else -> if (id == "ids") {
                    200 to tracks.map { (id, track) -> mapOf("id" to id, "lastModifiedAt" to track.at("/meta/timestamp/lastModifiedAt").asText()) }
                } else {
                    200 to requestedIds(exchange).mapNotNull { tracks[it] }
                }
            }
        }
        val bytes = body?.let { mapper.writeValueAsBytes(it) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    /**
     * Keeps the posted track under the id, with lastModifiedAt set to now.
     */
    private fun store(id: String, exchange: HttpExchange): Pair<Int, Any?> {
        val track = mapper.readTree(exchange.requestBody) as ObjectNode
        track.put("id", id)
        track.withObject("/meta/timestamp").put("lastModifiedAt", Instant.now().toString())
        tracks[id] = track
        return 200 to track
    }

    private fun notFound(id: String) = 404 to mapOf("error" to "no track $id")

    private fun requestedIds(exchange: HttpExchange): List<String> =
        exchange.requestURI.rawQuery.orEmpty().split("&")
            .firstOrNull { it.startsWith("ids=") }?.removePrefix("ids=")
            ?.split(",")?.filter { it.isNotEmpty() }?.map { URLDecoder.decode(it, "UTF-8") }
            ?: emptyList()
}
