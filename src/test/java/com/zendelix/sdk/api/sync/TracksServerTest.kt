/*
 * Runs the tracks repository's server calls against a TracksBackend test server and checks both
 * sides of each call. Each test saves tracks locally with createBlocking and reads back their
 * stored sync JSON. It passes that JSON to createObjectOnServer, updateObjectOnServer or
 * deleteObjectOnServer, or calls the fetch methods. It then compares what backend.tracks() holds
 * with the result the repository returns. setUp has to run OAX with the backend's url before the
 * repository is looked up, and tearDown closes the backend after every test.
 */
package com.zendelix.sdk.api.sync

import android.app.Application
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.backend.TracksBackend
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.objects.geo.GeoPoint
import com.zendelix.sdk.objects.geo.Path
import com.zendelix.sdk.objects.image.Image
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.iso8601Timestamp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TracksServerTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own backend.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = TracksBackend()
    private lateinit var tracks: TracksRepository

    @Before
    fun setUp() {
        // Runs before tracks() is fetched, so the repository fetched next sends its calls to this
        // backend's url.
        OAX(context, backend.url, "user")
        tracks = RepositoryManager.instance(context).tracks()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Two points are used because the one-point path in the upload-refusal test makes
     * createObjectOnServer refuse the track.
     */
    private val path = Path.builder().points(listOf(GeoPoint(47.0, 11.0), GeoPoint(47.1, 11.1))).build()

    /**
     * The build block runs after title and path are set, so a test can override either one. The !!
     * fails the test if createBlocking returns null.
     */
    private fun create(title: String, build: Track.Builder.() -> Unit = {}): Track =
        tracks.createBlocking(tracks.newItem(null).newBuilder().title(title).path(path).apply(build).build())!!

    /**
     * Reads the track's stored sync object. Passing false leaves soft-deleted objects out, and
     * single() fails unless exactly one object matches.
     */
    private fun json(track: Track): ObjectNode = tracks.syncEngine.store.getObjectsByLocalIds(listOf(track.localId), false).single().json

    private fun withTemplate(track: Track, templateId: String) =
        json(track).apply { putObject("template").put("id", templateId); put("templateMode", "COPY") }

    /**
     * Uploads the track's stored JSON with the current timestamp and returns the result's data,
     * which holds the backend id and timestamp.
     */
    private fun upload(track: Track) = tracks.createObjectOnServer(json(track), iso8601Timestamp()).data!!

    /**
     * Stores an image media record with no parent, one byte of data and Image(localId) as its
     * JSON.
     */
    private fun addMedia(localId: String) =
        tracks.syncEngine.store.addMedia(SyncMedia.Type.IMAGE, null, localId, null, tracks.dbJson.asJson(Image(localId)), "x".byteInputStream(), "t")

    @Test
    fun createObjectOnServerUploadsTheTrackWithSyncedTemplateAndImages() {
        val template = create("template")
        val templateId = upload(template).id
        // Records the template as synced under templateId, so its local id now maps to that
        // backend id.
        tracks.syncEngine.store.setSyncObject(templateId, template.localId, json(template), json(template), "t", json(template), "t")
        addMedia("synced")
        // Gives the media "synced" the backend id "S" and marks it SYNCED, while "unsynced" keeps
        // only its local id.
        tracks.syncEngine.store.updateMedia("synced", "S", tracks.dbJson.asJson(Image("S")), SyncMedia.State.SYNCED, "t")
        addMedia("unsynced")
        val track = create("track") { primaryImage(Image("unsynced")).images(listOf(Image("synced"), Image("unsynced"), Image("remote"))) }

        val result = tracks.createObjectOnServer(withTemplate(track, template.localId), iso8601Timestamp()).data!!
        val onServer = backend.tracks().getValue(result.id)
        // The server receives the template's backend id in place of the local id it was given.
        assertEquals(templateId, onServer["template"]["id"].asText())
        assertEquals(track.localId, onServer["meta"]["externalInfo"]["id"].asText())
        assertFalse(onServer.has("localId") || onServer.has("primaryImage"))
        // "synced" goes out as its backend id "S", and "remote" has no local media so it passes
        // through unchanged. "unsynced" has no backend id yet, so it is left out.
        assertEquals(listOf("S", "remote"), onServer["images"].map { it["id"].asText() })
        assertTrue(onServer["path"]["isModified"].asBoolean())

        assertEquals("track", result.json["title"].asText())
        assertEquals(onServer["meta"]["timestamp"]["lastModifiedAt"].asText(), result.timestamp)
        assertEquals("unsynced", result.json["primaryImage"]["id"].asText())
        // The locally kept result keeps the unsynced image, appended after the images the server
        // returned.
        assertEquals(listOf("S", "remote", "unsynced"), result.json["images"].map { it["id"].asText() })
    }

    @Test
    fun aTemplateThatIsNotOnTheServerIsLeftOutAndPutBackOrDropped() {
        val template = create("template")
        val track = create("track")

        val result = tracks.createObjectOnServer(withTemplate(track, template.localId), iso8601Timestamp()).data!!
        // The template was only created locally and never uploaded, so the server copy gets no
        // template.
        assertFalse(backend.tracks().getValue(result.id).has("template"))
        // The local result keeps the template's local id as the reference.
        assertEquals(template.localId, result.json["template"]["id"].asText())

        // Deleting the template locally soft-deletes it, and that is enough for the next upload to
        // drop the reference.
        tracks.syncEngine.store.deleteObjectsAndRelatedMediaByLocalIds(listOf(template.localId))
        val dropped = tracks.createObjectOnServer(withTemplate(track, template.localId), iso8601Timestamp()).data!!
        assertFalse(dropped.json.has("template"))
    }

    @Test
    fun tracksThatMayNotBeUploadedGiveAnErrorWithoutCallingTheServer() {
        val notAllowed = json(create("not allowed") { isAllowedToSync(false) })
        val noId = json(create("no id")).apply { remove("id") }
        val othersTrack = json(create("other's")).apply { withObject("/meta/author").put("id", "someone") }
        val onePoint = json(create("one point") { path(Path.builder().points(listOf(GeoPoint(47.0, 11.0))).build()) })

        // The four cases are: sync not allowed, no "id" field, an author id set to "someone", and
        // a path with one point.
        for (json in listOf(notAllowed, noId, othersTrack, onePoint)) {
            val result = tracks.createObjectOnServer(json, iso8601Timestamp())
            assertNull(result.data)
            // The cast fails the test if the error is of any other type. retry being false means
            // no retry is asked for.
            assertFalse((result.error as ContinueWithObjectError).retry)
        }
        // An empty backend shows that none of the four cases reached the server.
        assertTrue(backend.tracks().isEmpty())
    }

    @Test
    fun updateObjectOnServerUploadsTheChanges() {
        val track = create("track")
        val id = upload(track).id
        // The stored JSON is read after this update, so it carries the new title.
        tracks.updateBlocking(tracks.load(track.localId).sync().newBuilder().title("changed").build())

        val result = tracks.updateObjectOnServer(id, json(track), emptyList(), iso8601Timestamp())
        assertEquals(id, result.data!!.id)
        assertEquals("changed", backend.tracks().getValue(id)["title"].asText())

        val unknown = tracks.updateObjectOnServer("unknown", json(track), emptyList(), iso8601Timestamp())
        assertNull(unknown.data)
        // An id the server does not know produces no data, and the error wraps an ApiException.
        assertTrue(unknown.error!!.cause is ApiException)
    }

    @Test
    fun deleteObjectOnServerDeletesTheTrackOnce() {
        val track = create("track")
        val id = upload(track).id

        assertEquals(id, tracks.deleteObjectOnServer(id, json(track)).data!!.id)
        assertTrue(backend.tracks().isEmpty())
        // Deleting the same id a second time fails on the server side with an ApiException.
        assertTrue(tracks.deleteObjectOnServer(id, json(track)).error!!.cause is ApiException)
    }

    @Test
    fun theServersIdsAndTracksAreFetched() {
        val first = upload(create("first"))
        val second = upload(create("second"))

        val ids = tracks.fetchAllIds().data!!
        // Ids come back in upload order, each paired with the timestamp from its upload.
        assertEquals(listOf(first.id to first.timestamp, second.id to second.timestamp), ids.map { it.backendId to it.timestamp })

        val fetched = tracks.fetchObjectsFromServer(listOf(second.id, "unknown")).data!!
        // An unknown id is skipped without failing the call.
        assertEquals(listOf(second.id), fetched.map { it.id })
        assertEquals(backend.tracks().getValue(second.id)["title"], fetched.single().json["title"])
    }
}
