/*
 * Sends the track sync calls to the server over HttpURLConnection and parses the answers with the
 * shared Jackson mapper. Each public method returns a lazy BaseRequest built by request. That
 * request opens a connection to apiUrl plus the path, writes an optional JSON body, reads the
 * whole answer as UTF-8 text and passes it to the parser only on a 2xx status. Nothing is sent
 * until sync runs, and each run opens and closes its own connection.
 */
package com.zendelix.sdk.api.communityx

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.ooi.verbose.Track
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The server's synchronization calls for tracks, against the SDK's apiUrl.
 */
class SynchronizationModule(private val oa: OAX) {

    /**
     * The same mapper writes request bodies and parses answers, so unknown properties in server
     * json are ignored.
     */
    private val mapper = ObjectMappers.getSharedMapper()

    fun createTrack(json: ObjectNode): BaseRequest<Track> =
        request("POST", "sync/tracks", json) { mapper.readValue(it, Track::class.java) }

    fun updateTrack(id: String, json: ObjectNode): BaseRequest<Track> =
        request("PUT", "sync/tracks/${encode(id)}", json) { mapper.readValue(it, Track::class.java) }

    /**
     * The answer body is read but not parsed; success gives Unit.
     */
    fun deleteTrack(id: String): BaseRequest<Unit> =
        request("DELETE", "sync/tracks/${encode(id)}", null) {}

    /**
     * The id and lastModifiedAt of every track on the server.
     */
    fun loadTrackIds(): BaseRequest<List<ResultIdObject>> =
        request("GET", "sync/tracks/ids", null) { body ->
            mapper.readTree(body).map { ResultIdObject(it.path("id").asText(), it.path("lastModifiedAt").asText()) }
        }

    /**
     * Each id is URL-encoded before joining, so a comma inside an id is sent as %2C and the raw
     * commas alone separate ids.
     */
    fun loadTracks(ids: List<String>): BaseRequest<List<Track>> =
        request("GET", "sync/tracks?ids=${ids.joinToString(",") { encode(it) }}", null) {
            mapper.readValue(it, object : TypeReference<List<Track>>() {})
        }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * A non-2xx answer fails the request with an [ApiException].
     */
    private fun <T> request(method: String, path: String, body: ObjectNode?, read: (String) -> T) = BaseRequest {
        // Trailing slashes of apiUrl are trimmed, so an apiUrl ending in '/' and the path meet
        // with a single slash.
        val connection = URL("${oa.apiUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { mapper.writeValue(it, body) }
            }
            val code = connection.responseCode
            // On an error status the body comes from errorStream, which can be null; a missing
            // body becomes the empty string.
            val answer = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) throw ApiException("$method $path: HTTP $code $answer")
            read(answer)
        } finally {
            // Runs after success and after any throw, including one from read.
            connection.disconnect()
        }
    }
}
