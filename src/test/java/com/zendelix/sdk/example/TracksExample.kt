/*
 * Runs one JUnit test that drives the tracks repository against a local HTTP server. The SDK is
 * set up with the server's URL and a user id, two tracks are created and one is renamed, and then
 * a count and pages of snippets are read back. Last, the stored JSON of each local track is sent
 * through two upload calls, and the ids the server reports are listed.
 */
package com.zendelix.sdk.example

import android.os.Bundle
import com.zendelix.backend.TracksBackend
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.TracksRepository
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.geo.GeoPoint
import com.zendelix.sdk.objects.geo.Path
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.utils.iso8601Timestamp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: Robolectric plays Android and the backend stand-in the server; the rest is
 * the SDK as an app uses it. Run it with `mvn -q test -Dtest=TracksExample`.
 */
@RunWith(RobolectricTestRunner::class)
class TracksExample {

    @Test
    fun run() {
        // use calls close, which stops the HTTP server, when the block ends or any step throws.
        TracksBackend().use { backend ->
            val context = RuntimeEnvironment.getApplication()
            OAX(context, backend.url, "user-1")
            val tracks = RepositoryManager.instance(context).tracks()

            // Both tracks get the same two-point path; the Bundle only seeds the title and
            // category.
            fun newTrack(title: String, categoryId: String, categoryTitle: String) = tracks.newItem(Bundle().apply {
                putString(TracksRepository.ARG_TITLE, title)
                putString(TracksRepository.ARG_CATEGORY_ID, categoryId)
                putString(TracksRepository.ARG_CATEGORY_TITLE, categoryTitle)
            }).newBuilder().path(Path.builder().points(listOf(GeoPoint(47.42, 10.98), GeoPoint(47.43, 10.99))).build()).build()

            // !! turns a null result into a NullPointerException, which fails the test at that
            // step.
            val ridge = tracks.createBlocking(newTrack("Ridge walk", "hiking", "Hiking"))!!
            val lake = tracks.createBlocking(newTrack("Lake loop", "cycling", "Cycling"))!!
            println("Created: ${ridge.title} (${ridge.localId}), ${lake.title} (${lake.localId})")

            val longLake = tracks.updateBlocking(lake.newBuilder().title("Lake loop, long").build())!!
            println("Updated: ${longLake.title}, created ${longLake.meta.timestamp.createdAt}, modified ${longLake.meta.timestamp.lastModifiedAt}")

            println("Count: ${tracks.loadTrackCount(TracksRepositoryQuery(), null).sync()}")
            var page: PageableRequest<TrackSnippet>? = tracks.loadTrackSnippets(TracksRepositoryQuery(1))
            // next() gives null after the last page, which ends the loop.
            while (page != null) {
                println("Page: ${page.sync().map { it.title }}")
                page = page.next()
            }

            // single() throws unless the store holds exactly one object for the local id.
            fun storedJson(localId: String) = tracks.syncEngine.store.getObjectsByLocalIds(listOf(localId), false).single().json
            val uploaded = tracks.createObjectOnServer(storedJson(ridge.localId), iso8601Timestamp())
            // data is read null-safely, so a missing result prints null instead of failing.
            println("Uploaded: ${uploaded.data?.id} ${uploaded.data?.json}")
            val fromWatch = tracks.createTrackOnServerForWearOS(storedJson(lake.localId), iso8601Timestamp())
            println("Uploaded for Wear OS: ${fromWatch.data?.id} ${fromWatch.data?.json?.get("title")}")

            println("Server ids: ${tracks.fetchAllIds().data}")
        }
    }
}
