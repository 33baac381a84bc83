/*
 * Runs the tracks repository under Robolectric. Before each test a new SDK instance is created and
 * the repository is taken from RepositoryManager. Tracks are created through newItem and
 * createBlocking, and a helper writes a store entry with a backend id, so a track counts as synced
 * without a server. The tests cover ids and timestamps on create and update, broadcasts, counting,
 * paging, sync permission, filter suggestions, sync-engine settings and the mapping between local
 * and backend ids.
 */
package com.zendelix.sdk.api.sync

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TracksRepositoryTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var tracks: TracksRepository

    @Before
    fun setUp() {
        // aSecondSdkSharesTheStoredTracks shows that an SDK created later sees the tracks stored
        // by this one.
        OAX(context, "http://127.0.0.1:9", "user")
        tracks = RepositoryManager.instance(context).tracks()
    }

    /**
     * Creates and stores a track through the Bundle path. The category title is derived (id 2
     * gives "Category 2"), and !! fails the test if createBlocking returns null.
     */
    private fun create(title: String, categoryId: String = "1", allowedToSync: Boolean = true): Track =
        tracks.createBlocking(
            tracks.newItem(Bundle().apply {
                putString(TracksRepository.ARG_TITLE, title)
                putString(TracksRepository.ARG_CATEGORY_ID, categoryId)
                putString(TracksRepository.ARG_CATEGORY_TITLE, "Category $categoryId")
                putBoolean(TracksRepository.ARG_IS_ALLOWED_TO_SYNC, allowedToSync)
            })
        )!!

    /**
     * Stores the track's JSON and snippet JSON under the given backend id, passing the same JSON
     * and the timestamp "t" twice; later assertions then treat the track as synced under that id.
     */
    private fun sync(track: Track, backendId: String) {
        val json = tracks.dbJson.asJson(track)
        tracks.syncEngine.store.setSyncObject(backendId, track.localId, json, tracks.dbJson.asSnippetJson(track), "t", json, "t")
    }

    @Test
    fun newItemIsANewTrackWithALocalId() {
        val track = tracks.newItem(Bundle().apply {
            putString(TracksRepository.ARG_TITLE, "Ridge")
            putString(TracksRepository.ARG_CATEGORY_ID, "7")
            putString(TracksRepository.ARG_CATEGORY_TITLE, "Hiking")
            putBoolean(TracksRepository.ARG_IS_ALLOWED_TO_SYNC, false)
        })
        // The local id's prefix identifies the tracks type, and before sync the id equals the
        // local id.
        assertEquals(Repository.Type.TRACKS, Repository.Type.fromId(track.localId))
        assertEquals(track.localId, track.id)
        assertEquals(listOf("Ridge", "7", "Hiking"), listOf(track.title, track.category.id, track.category.title))
        assertEquals(Meta.WorkflowState.NEW, track.meta.workflow)
        assertFalse(track.isAllowedToSync)

        // With no arguments the track gets a null title and the default category with an empty
        // title, and it may sync; each call draws a new local id.
        val plain = tracks.newItem(null)
        assertEquals(listOf(null, TracksRepository.DEFAULT_CATEGORY_ID, ""), listOf(plain.title, plain.category.id, plain.category.title))
        assertTrue(plain.isAllowedToSync)
        assertNotEquals(track.localId, plain.localId)
    }

    @Test
    fun createBlockingStoresTheTrackAndTellsTheApp() {
        val track = create("Ridge")

        // A new track's two times start equal.
        assertEquals(track.meta.timestamp.createdAt, track.meta.timestamp.lastModifiedAt)
        assertEquals("Ridge", tracks.load(track.localId).sync().title)
        // The cache lists exactly the one created id.
        assertEquals(listOf(track.localId), tracks.cachedIds)
        val intent = shadowOf(context).broadcastIntents.single()
        assertEquals(Repository.ACTION_OBJECT_CREATED, intent.action)
        // Before sync the backend-id extra carries the local id.
        assertEquals(listOf("tracks", track.localId, track.localId), listOf(Repository.EXTRA_TYPE, Repository.EXTRA_LOCAL_ID, Repository.EXTRA_BACKEND_ID).map { intent.getStringExtra(it) })

        // Track.builder() leaves localId null, so createBlocking refuses the track and returns
        // null.
        assertNull(tracks.createBlocking(Track.builder().title("no id").build()))
    }

    @Test
    fun updateBlockingKeepsCreatedAtAndTellsTheApp() {
        val track = create("Ridge")
        // Pauses so that the update's lastModifiedAt, compared as a string in the assertion, falls
        // after the creation time.
        Thread.sleep(5)

        val updated = tracks.updateBlocking(track.newBuilder().title("Summit").build())!!
        assertEquals("Summit", tracks.load(track.localId).sync().title)
        // The update keeps createdAt and moves lastModifiedAt later.
        assertEquals(track.meta.timestamp.createdAt, updated.meta.timestamp.createdAt)
        assertTrue(updated.meta.timestamp.lastModifiedAt > track.meta.timestamp.lastModifiedAt)
        assertEquals(Repository.ACTION_OBJECT_UPDATED, shadowOf(context).broadcastIntents.last().action)

        // Without a local id the update is refused with null.
        assertNull(tracks.updateBlocking(track.newBuilder().clearLocalId().build()))
    }

    @Test
    fun loadTrackCountCountsTheMatchingTracks() {
        create("a", "1")
        create("b", "2")
        create("c", "2")
        assertEquals(3, tracks.loadTrackCount(TracksRepositoryQuery(), null).sync())
        // The category filter {2} keeps b and c.
        assertEquals(2, tracks.loadTrackCount(TracksRepositoryQuery(categoryIds = setOf("2")), null).sync())
    }

    @Test
    fun tracksAndSnippetsAreLoadedPageByPage() {
        for (title in listOf("a", "b", "c")) {
            create(title, if (title == "b") "2" else "1")
            // Spaces the creations apart so their times differ; loads return them newest first: c,
            // b, a.
            Thread.sleep(2)
        }

        // With a page size of 2 the first page holds c and b; its next() yields a page with a,
        // whose own next() is null.
        val first = tracks.loadTracks(TracksRepositoryQuery(2))
        assertEquals(listOf("c", "b"), first.sync().map { it.title })
        val second = first.next()!!
        assertEquals(listOf("a"), second.sync().map { it.title })
        assertNull(second.next())
        // Starting at index 1 skips c, giving b and a.
        assertEquals(listOf("b", "a"), tracks.loadTracks(TracksRepositoryQuery(2, 1)).sync().map { it.title })

        // Only a and c are in category 1, and both fit on one page, so next() is null.
        val snippets = tracks.loadTrackSnippets(TracksRepositoryQuery(categoryIds = setOf("1")))
        assertEquals(listOf("c", "a"), snippets.sync().map { it.title })
        assertNull(snippets.next())
    }

    @Test
    fun aSecondSdkSharesTheStoredTracks() {
        create("a")
        // A second SDK and repository on the same context. After one track from each plus c, both
        // repositories count a, the default track and c: 3 in all.
        OAX(context, "http://127.0.0.1:9", "user")
        val second = RepositoryManager.instance(context).tracks()
        second.createBlocking(second.newItem(null))
        create("c")

        assertEquals(3, second.loadTrackCount(TracksRepositoryQuery(), null).sync())
        assertEquals(3, tracks.loadTrackCount(TracksRepositoryQuery(), null).sync())
    }

    @Test
    fun setAllAllowedToSyncExceptSkipsTheGivenLocalAndBackendIds() {
        val a = create("a", allowedToSync = false)
        val b = create("b", allowedToSync = false)
        val c = create("c", allowedToSync = false)
        // b is marked synced under backend id B, so the next call can exclude it by that id.
        sync(b, "B")

        // Skips a by local id and b by backend id B, so only c switches to true.
        tracks.setAllAllowedToSyncExcept(a.localId, "B").sync()
        assertEquals(listOf(false, false, true), listOf(a, b, c).map { tracks.load(it.localId).sync().isAllowedToSync })

        // With no ids excluded, a and b become allowed too.
        tracks.setAllAllowedToSyncExcept().sync()
        assertTrue(listOf(a, b).all { tracks.load(it.localId).sync().isAllowedToSync })
    }

    @Test
    fun suggestionsCountTheCategoriesTheQueryDoesNotFilterBy() {
        create("a", "1")
        create("b", "1")
        create("c", "2")
        create("d", "3")
        // Ids for all four tracks, in categories 1, 1, 2 and 3.
        val response = tracks.loadIds(TracksRepositoryQuery(), null).sync()

        // The query already filters by category 3, so only categories 1 (two tracks) and 2 (one
        // track) are suggested, with the titles the helper derived.
        assertEquals(
            listOf(FilterSuggestion("1", "Category 1", 2), FilterSuggestion("2", "Category 2", 1)),
            tracks.generateSuggestions(response, TracksRepositoryQuery(categoryIds = setOf("3")))
        )
    }

    @Test
    fun theSyncEngineReadsHowToSyncTracks() {
        // Batch size 25, different merge strategies for path and images, and null from handleQueue
        // for an empty BEFORE_SYNC batch.
        assertEquals(Track::class.java, tracks.objectClass)
        assertEquals(25, tracks.objectsBatchSize())
        assertEquals(MergeStrategy.TAKE_NEWEST, tracks.mergeStrategies()["path"])
        assertEquals(MergeStrategy.ID_OBJECT_ARRAY_MERGE, tracks.mergeStrategies()["images"])
        assertNull(tracks.handleQueue(SyncEngineQueueStore.Tag.BEFORE_SYNC, "key", emptyList()))
    }

    @Test
    fun localIdsMapToTheBackendIdsOfSyncedTracks() {
        val synced = create("a")
        val unsynced = create("b")
        sync(synced, "A")

        // A backend id has no local-id prefix, so it maps to no type.
        assertNull(Repository.Type.fromId("A"))
        // The synced local id maps to A, and X, which is not a local id, passes through unchanged.
        assertEquals(listOf("A", "X"), RepositoryManager.instance(context).mapLocalIdsToBackendIdsOrFail(listOf(synced.localId, "X")))
        // One unsynced local id makes the whole mapping return null.
        assertNull(RepositoryManager.instance(context).mapLocalIdsToBackendIdsOrFail(listOf(synced.localId, unsynced.localId)))
        // An object is found by its local id or by its backend id; a tracks-prefixed id that was
        // never created is not found.
        assertTrue(RepositoryManager.instance(context).doesObjectExist(unsynced.localId))
        assertTrue(RepositoryManager.instance(context).doesObjectExist("A"))
        assertFalse(RepositoryManager.instance(context).doesObjectExist(Repository.Type.TRACKS.localIdPrefix + "gone"))
    }
}
