/*
 * Exercises the Couchbase-backed SyncEngineStore of a tracks SyncEngine under Robolectric. It
 * covers object records with local and backend ids and sync states, soft deletion with expiry,
 * trimming and reset, and every filter group of the query builder with ordering and paging. It
 * also covers media and blob files, settings, key-value pairs, the recent-id caches, the FIFO
 * queue and batches. Each test takes the store from a new SyncEngine in setUp and works through
 * its public methods. A few tests open the "tracks" database directly to read document expirations
 * or to seed an old-format document.
 */
package com.zendelix.sdk.api.sync.store

import android.content.Context
import android.net.Uri
import androidx.core.util.Pair
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.MutableDocument
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.SyncEngine
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore.Tag
import com.zendelix.sdk.objects.geo.BoundingBox
import com.zendelix.sdk.objects.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CouchbaseStoreTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var store: SyncEngineStore

    @Before
    fun setUp() {
        // This store keeps its documents in the Couchbase database named "tracks", which several
        // tests open directly.
        store = SyncEngine(context, Repository.Type.TRACKS).store
    }

    /**
     * The cast means only JSON object texts can be passed here.
     */
    private fun json(text: String) = ObjectMappers.getSharedMapper().readTree(text) as ObjectNode

    /**
     * Adds an object whose local and backend ids are both id, with a snippet {"snippet": id} and
     * timestamp "t-" + id. Lookups by backend id and the id mappings below rely on the two ids
     * being equal.
     */
    private fun add(id: String, json: String = "{}") =
        assertTrue(store.addObject(id, id, null, json(json), json("""{"snippet":"$id"}"""), "t-$id"))

    /**
     * The media content is "data-" + id, so tests can read the stored file back and check it.
     */
    private fun addMedia(id: String, parentId: String) =
        assertTrue(store.addMedia(SyncMedia.Type.IMAGE, null, id, parentId, json("{}"), "data-$id".byteInputStream(), "t"))

    /**
     * Collects the ids into a set so filter tests ignore order. The !! fails the test if the
     * response has no id list.
     */
    private fun ids(query: SyncEngineObjectStoreQuery.Builder) = store.queryLocalIds(query.build()).ids!!.toSet()

    private fun query() = SyncEngineObjectStoreQuery.builder()

    @Test
    fun objectsAreAddedReadInTheGivenOrderAndUpdated() {
        add("a", """{"title":"A"}""")
        add("b")

        // An object whose ids repeat "a" is refused rather than stored twice.
        assertFalse(store.addObject("x", "a", null, json("{}"), null, "t"))
        // Objects come back in the order of the requested ids, not in the order they were stored.
        assertEquals(listOf("b", "a"), store.getObjectsByLocalIds(listOf("b", "a"), false).map { it.localId })
        assertEquals("b", store.getSnippetObjectsByLocalIds(listOf("b"), false).single().json["snippet"].asText())
        assertEquals("A", store.getObjectsByBackendIds(listOf("a"), false).single().json["title"].asText())

        assertTrue(store.updateObject("a", json("""{"title":"A2"}"""), null, "t2"))
        val updated = store.getSyncObject("a")!!
        assertEquals("A2" to "t2", updated.json["title"].asText() to updated.timestamp)
        // Passing null as the snippet keeps the old one.
        assertEquals("a", store.getSnippetObjectsByLocalIds(listOf("a"), false).single().json["snippet"].asText())
        // The object was never synced, so an update leaves it NEW.
        assertEquals(SyncObject.State.NEW, updated.state)
    }

    @Test
    fun syncedObjectsTakeTheirBackendIdsAndMedia() {
        add("a")
        add("b")
        addMedia("m", "a")

        // Syncs local "a" under backend id "A" and stores the server JSON separately.
        assertTrue(store.setSyncObject("A", "a", json("{}"), json("{}"), "t", json("""{"server":1}"""), "st"))
        val synced = store.getSyncObject("A")!!
        assertEquals(SyncObject.State.SYNCED, synced.state)
        assertEquals(1, synced._serverJson!!["server"].asInt())
        // Syncing moves the object's media over to the new backend id as parent.
        assertEquals("A", store.getMedia("m")!!.parentId)

        store.updateObject("a", json("{}"), null, "t2")
        // Changing a synced object turns it UPDATED.
        assertEquals(SyncObject.State.UPDATED, store.getSyncObject("A")!!.state)
        // Maps local ids to backend ids, and an unknown id maps to null.
        assertEquals(mapOf("a" to "A", "x" to null), store.getMappedBackendIds(listOf("a", "x")))
        // "b" maps to itself because add gave it equal ids.
        assertEquals(mapOf("A" to "a", "b" to "b"), store.getMappedLocalIds(listOf("A", "b")))
        // Unlike getMappedBackendIds, this mapping leaves unknown ids out.
        assertEquals(mapOf("A" to "a"), store.getBackendLocalIdMapping(listOf("A", "x")))
        // Keyed by backend id, so "a" is not found once it has become "A".
        assertEquals(setOf("A", "b"), store.getSyncObjects(listOf("A", "b", "a")).keys)
        assertTrue(store.hasBackendId("A"))
        assertFalse(store.hasBackendId("a"))

        assertTrue(store.updateSyncObjectBackendId("A", "A2"))
        // Renaming from "A" fails once "A" has been renamed to "A2".
        assertFalse(store.updateSyncObjectBackendId("A", "A3"))
        assertTrue(store.updateSyncObjectState("b", SyncObject.State.SYNCED))
        assertEquals(SyncObject.State.SYNCED, store.getSyncObject("b")!!.state)
        // Each entry pairs a backend id with its timestamp: "A2" has "t2" from the update and "b"
        // keeps "t-b".
        assertEquals(setOf(ResultIdObject("A2", "t2"), ResultIdObject("b", "t-b")), store.getLocalSyncIds().toSet())
        assertEquals(setOf("A2", "b"), store.getBackendIds().toSet())
        assertEquals(setOf("a", "b"), store.getLocalIds().toSet())
    }

    @Test
    fun deletedObjectsAreSoftDeletedWithTheirMediaRestoredOrPurged() {
        add("a")
        add("b")
        addMedia("m", "a")

        // Deleting soft-deletes the object and removes its media at once.
        assertTrue(store.deleteObjectsAndRelatedMediaByLocalIds(listOf("a")))
        assertNull(store.getMedia("m"))
        assertEquals(listOf("b"), store.getLocalIds())
        assertEquals(SyncObject.State.DELETED, store.getDeletedSyncObject("a")!!.state)
        assertTrue(store.getObjectsByLocalIds(listOf("a"), false).isEmpty())
        assertEquals(1, store.getObjectsByLocalIds(listOf("a"), true).size)
        val expiration = Database("tracks", DatabaseConfiguration()).defaultCollection.getDocumentExpiration("a")!!
        // The soft-deleted document expires in about two days, that is now + 172,800,000 ms,
        // within a one-minute tolerance.
        assertEquals((System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2)).toDouble(), expiration.time.toDouble(), 60_000.0)

        // Compaction leaves the soft-deleted object in place, so it can still be restored.
        store.compactDb()
        assertTrue(store.restoreObjects(listOf("a")))
        // A restored object comes back as UPDATED.
        assertEquals(SyncObject.State.UPDATED, store.getSyncObject("a")!!.state)

        store.deleteObjectsAndRelatedMediaByBackendIds(listOf("a"))
        store.deleteObjectsAndRelatedMediaByBackendIds(listOf("a"))
        // After deleting by backend id twice, no soft-deleted copy is left and nothing can be
        // restored.
        assertNull(store.getDeletedSyncObject("a"))
        assertFalse(store.restoreObjects(listOf("a")))

        add("c")
        store.deleteObjectsAndRelatedMediaByLocalIds(listOf("c"))
        // Updating a soft-deleted object succeeds and clears its expiration.
        assertTrue(store.updateObject("c", json("{}"), null, "t"))
        assertNull(Database("tracks", DatabaseConfiguration()).defaultCollection.getDocumentExpiration("c"))

        (store as CouchbaseStore).softDeletionDisabled = true
        store.deleteObjectsAndRelatedMediaByLocalIds(listOf("b"))
        assertNull(store.getDeletedSyncObject("b"))
    }

    @Test
    fun trimmingKeepsTheLastUpdatedObjectsAndResetCanKeepUnsyncedOnes() {
        for (id in listOf("a", "b", "c")) {
            add(id)
            // The short sleeps give the objects distinct modification times.
            Thread.sleep(5)
        }
        // Updating "a" makes it the most recently changed object, so trimming to two drops "b",
        // the oldest.
        store.updateObject("a", json("{}"), null, "t")
        (store as CouchbaseStore).trimToObjectCount(2, false)
        assertEquals(setOf("a", "c"), store.getLocalIds().toSet())

        store.setSyncObject("C", "c", json("{}"), json("{}"), "t", json("{}"), "t")
        store.putInt("n", 1)
        store.addObjectsToQueue(listOf(FifoQueueObject("q", Tag.AFTER_SYNC)))
        // With true, only the unsynced "a" survives, settings are cleared and the queue is kept.
        assertTrue(store.resetAll(true))
        assertEquals(listOf("a"), store.getLocalIds())
        assertEquals(0, store.getInt("n", 0))
        assertEquals(1, store.getObjectsFromQueue(Tag.AFTER_SYNC).size)

        // With false, the objects and the queue are both emptied.
        assertTrue(store.resetAll(false))
        assertTrue(store.getLocalIds().isEmpty())
        assertTrue(store.getObjectsFromQueue(Tag.AFTER_SYNC).isEmpty())
    }

    @Test
    fun queriesApplyEveryFilterGroup() {
        // Coordinates are stored as [longitude, latitude] and boxes as two such corners.
        add("a", """{"name":"Alpha","n":1,"d":1.5,"l":10,"flag":true,"opt":"v","tags":["x","y"],
            "items":[{"k":"p"},{"k":"q"}],"point":[10.5,47.5],"box":[[9,46],[10.2,47.1]]}""")
        add("b", """{"name":"beta","n":2,"d":2.5,"l":20,"flag":false,"opt":null,"tags":["y"],
            "items":[{"k":"q"}],"point":[11.1,47.5],"box":[[12,46],[13,47]]}""")
        add("c", """{"name":"Gamma","n":3}""")
        add("deleted", """{"name":"Alpha"}""")
        // The soft-deleted object is excluded from every query below unless deleted objects are
        // allowed.
        store.deleteObjectsAndRelatedMediaByLocalIds(listOf("deleted"))

        fun box(south: Double, west: Double, north: Double, east: Double) = BoundingBox(GeoPoint(south, west), GeoPoint(north, east))
        // Box south 47, west 10, north 48, east 11 holds a's point (10.5, 47.5) but not b's (11.1,
        // 47.5).
        assertEquals(setOf("a"), ids(query().containedInBoundingBoxProperties(mapOf("json.point" to box(47.0, 10.0, 48.0, 11.0)))))
        // The two bounding-box groups are joined with OR: a matches the first, and b's box
        // overlaps the second.
        assertEquals(setOf("a", "b"), ids(query()
            .containedInBoundingBoxProperties(mapOf("json.point" to box(47.0, 10.0, 48.0, 11.0)))
            .intersectBoundingBoxProperties(mapOf("json.box" to box(45.5, 12.5, 46.5, 14.0)))))

        // Regex entries are joined with OR and "^gamma" matches "Gamma", so case is ignored. With
        // key "k", the pattern is tested against that field of each array element.
        assertEquals(setOf("a", "c"), ids(query().regexProperties(mapOf("json.name" to Pair(null, "^gamma"), "json.items" to Pair("k", "^p$")))))

        // Equality conditions on different properties must all hold.
        assertEquals(setOf("b"), ids(query().equalStringProperties(mapOf("json.name" to "beta")).equalDoubleProperties(mapOf("json.d" to 2.5))))
        assertEquals(setOf("a"), ids(query().equalIntegerProperties(mapOf("json.n" to 1)).equalLongProperties(mapOf("json.l" to 10L))))
        assertEquals(setOf("b", "c"), ids(query().notEqualIntegerProperties(mapOf("json.n" to 1))))
        // Null or missing values do not count as "not equal": b's null and c's missing "opt" both
        // fail the filter.
        assertEquals(emptySet<String>(), ids(query().notEqualStringProperties(mapOf("json.opt" to "v"))))

        assertEquals(setOf("a"), ids(query().trueBooleanProperties(setOf("json.flag"))))
        assertEquals(setOf("b"), ids(query().falseBooleanProperties(setOf("json.flag"))))
        assertEquals(setOf("b", "c"), ids(query().nullOrMissingProperties(setOf("json.opt"))))
        assertEquals(setOf("a"), ids(query().notNullOrMissingProperties(setOf("json.opt"))))

        assertEquals(setOf("a", "b"), ids(query().anyOfStringProperties(mapOf("json.name" to setOf("Alpha", "beta")))))
        // An empty value set adds no condition, so all live objects match.
        assertEquals(setOf("a", "b", "c"), ids(query().anyOfStringProperties(mapOf("json.name" to emptySet()))))
        assertEquals(setOf("c"), ids(query().noneOfIntegerProperties(mapOf("json.n" to setOf(1, 2)))))
        // As with notEqual, a noneOf filter excludes null and missing values.
        assertEquals(emptySet<String>(), ids(query().noneOfStringProperties(mapOf("json.opt" to setOf("v")))))

        assertEquals(setOf("b", "c"), ids(query().greaterThanIntegerProperties(mapOf("json.n" to 1))))
        // Comparisons are strict: b's 2.5 is not less than 2.5, and c has no "d".
        assertEquals(setOf("a"), ids(query().lessThanDoubleProperties(mapOf("json.d" to 2.5))))

        // containedIn needs every listed value to be present. b has only "y", so it fails.
        assertEquals(setOf("a"), ids(query().containedInStringProperties(mapOf("json.tags" to Pair(null, listOf("x", "y"))))))
        assertEquals(setOf("a"), ids(query().containedInStringProperties(mapOf("json.items" to Pair("k", listOf("p", "q"))))))
        // notContainedIn matches when no listed value is present, including when the property is
        // missing, as for c.
        assertEquals(setOf("b", "c"), ids(query().notContainedInStringProperties(mapOf("json.tags" to Pair(null, listOf("x", "z"))))))
        assertEquals(setOf("b", "c"), ids(query().notContainedInStringProperties(mapOf("json.items" to Pair("k", listOf("p"))))))
        // anyContainedIn needs at least one listed value: a has "x".
        assertEquals(setOf("a"), ids(query().anyContainedInStringProperties(mapOf("json.tags" to Pair(null, listOf("x", "z"))))))
        assertEquals(setOf("a", "b"), ids(query().anyContainedInStringProperties(mapOf("json.items" to Pair("k", listOf("q", "z"))))))

        // allowDeletedObjects(true) brings the soft-deleted object back into the result.
        assertEquals(setOf("a", "deleted"), ids(query().equalStringProperties(mapOf("json.name" to "Alpha")).allowDeletedObjects(true)))
    }

    @Test
    fun queriesOrderPageSelectAndCountTheFullResult() {
        add("a", """{"name":"b","meta":{"timestamp":{"lastModifiedAt":"2"}}}""")
        add("b", """{"name":"C","meta":{"timestamp":{"lastModifiedAt":"3"}}}""")
        add("c", """{"name":"a","meta":{"timestamp":{"lastModifiedAt":"1"}}}""")

        // Without a query, objects are ordered by json.meta.timestamp.lastModifiedAt, newest
        // first: "3", "2", "1".
        assertEquals(listOf("b", "a", "c"), store.queryLocalIds(null).ids)
        assertEquals(listOf("b", "a", "c"), store.query(null).map { it.getString("localId") })
        // Ordering by name is case-sensitive by default, so "C" sorts before "a" and "b".
        assertEquals(listOf("b", "c", "a"), store.queryLocalIds(query().orderingProperty("json.name").build()).ids)
        val lowercase = query().orderingProperty("json.name").orderingLowercase(true)
        // Lowercased and descending, the names sort c, b, a, which gives the local ids b, a, c.
        assertEquals(listOf("b", "a", "c"), store.queryLocalIds(lowercase.orderingDescending(true).build()).ids)

        // The builder's setters change and return the same builder. This page therefore sorts
        // ascending (c, a, b) and skips one entry.
        val page = store.queryLocalIds(lowercase.orderingDescending(false).startIndex(1).count(1).build()) as IdListResponse.Simple
        assertEquals(listOf("a"), page.ids)
        // fullCount is 3 because it counts the whole result, not just the page.
        assertEquals(Triple(1, 1, 3), Triple(page.offset, page.count, page.fullCount))
        // The startIndex of 1 is still set on the reused builder, and a count of -1 returns
        // everything after it.
        assertEquals(listOf("a", "b"), store.queryLocalIds(lowercase.count(-1).build()).ids)

        val results = store.query(query().selectedStringProperties(setOf("json.name", "json.meta")).startIndex(2).build())
        // With the default newest-first order, startIndex 2 leaves only "c". The selected
        // properties come back under their path names next to localId.
        assertEquals("c" to "a", results.single().getString("localId") to results.single().getString("json.name"))
        // A selected object property is returned as its JSON text.
        assertEquals("""{"timestamp":{"lastModifiedAt":"1"}}""", results.single().getString("json.meta"))
    }

    @Test
    fun mediaIsStoredWithItsFileAndDeleted() {
        add("p")
        addMedia("m1", "p")
        addMedia("m2", "p")
        // The parent "gone" has no object, yet the media is still stored.
        addMedia("m3", "gone")

        val file = File(Uri.parse(store.getMedia("m1")!!.dataUri).path!!)
        assertEquals("data-m1", file.readText())
        // Media data is written to a file in a "local_media" directory.
        assertEquals("local_media", file.parentFile!!.name)
        assertEquals(setOf("m1", "m2"), store.getMediaLocalIds(SyncMedia.Type.IMAGE, "p").toSet())
        // A null parent id lists the media of every parent.
        assertEquals(3, store.getMediaLocalIds(SyncMedia.Type.IMAGE, null).size)

        assertTrue(store.updateMedia("m1", "B1", json("""{"v":2}"""), SyncMedia.State.SYNCED, "t2"))
        assertEquals(2, store.getMediaByBackendId("B1").single().json["v"].asInt())
        // Synced media is listed by its backend id and unsynced media by its local id.
        assertEquals(setOf("B1", "m2"), store.getMediaBackendIds(SyncMedia.Type.IMAGE, "p").toSet())
        assertEquals(setOf("m2", "m3"), store.getUnsyncedMediaIds(SyncMedia.Type.IMAGE).toSet())
        assertEquals(setOf("p", "gone"), store.getParentIdsOfUnsyncedMedia().toSet())

        // With true, the synced m1 is deleted and the unsynced m2 under the same parent stays.
        assertTrue(store.deleteMediaByParentId("p", true))
        assertNull(store.getMedia("m1"))
        assertNotNull(store.getMedia("m2"))

        assertTrue(store.addBlob("orphan", "k", "gone", json("{}"), "x".byteInputStream(), "t"))
        // The media and the blob whose parent "gone" has no object are both removed.
        store.deleteUnusedMediaAndBlobs()
        assertNull(store.getMedia("m3"))
        assertNull(store.getBlob("orphan", "k"))

        val file2 = File(Uri.parse(store.getMedia("m2")!!.dataUri).path!!)
        // Deleting fails when the given parent is not the media's parent.
        assertFalse(store.deleteMedia("m2", "other"))
        assertTrue(store.deleteMedia("m2", "p"))
        assertNull(store.getMedia("m2"))
        // Deleting the media also removes its data file.
        assertFalse(file2.exists())
    }

    @Test
    fun blobsAreStoredByIdAndKey() {
        assertTrue(store.addBlob("a", "track", "p", json("""{"size":1}"""), "x".byteInputStream(), "t"))
        store.addBlob("b", "track", "p", json("{}"), "y".byteInputStream(), "t")
        // An id with underscores is listed intact by getBlobIdsForKey.
        store.addBlob("my_track_1", "track", "p", json("{}"), "y".byteInputStream(), "t")
        // Blobs are keyed by id and key together, so this is a separate blob from ("a", "track").
        store.addBlob("a", "other", "p", json("{}"), "z".byteInputStream(), "t")

        val blob = store.getBlob("a", "track")!!
        assertEquals(1, blob.metadata!!["size"].asInt())
        assertEquals("x", File(Uri.parse(blob.dataUri).path!!).readText())
        assertEquals(setOf("a", "b", "my_track_1"), store.getBlobIdsForKey("track").toSet())
        assertTrue(store.deleteBlob("a", "track"))
        assertNull(store.getBlob("a", "track"))
        assertNotNull(store.getBlob("a", "other"))
    }

    @Test
    fun offlineImagesOfEarlierVersionsBecomeBlobsWhenTheStoreOpens() {
        // Couchbase Lite has to be initialised before the database is opened directly here.
        CouchbaseLite.init(context)
        Database("tracks", DatabaseConfiguration()).defaultCollection.save(
            MutableDocument("old").setString("type", "sync_data_image").setString("backendId", "B")
                .setString("parentId", "P").setString("dataUri", "file:///image")
        )

        val store = SyncEngine(context, Repository.Type.TRACKS).store
        // Opening the store turns the old "sync_data_image" document into a blob under its backend
        // id and IMAGES_KEY, keeping its dataUri.
        assertEquals("file:///image", store.getBlob("B", SyncEngine.IMAGES_KEY)!!.dataUri)
        // The old document is removed once it has been converted.
        assertNull(Database("tracks", DatabaseConfiguration()).defaultCollection.getDocument("old"))
    }

    @Test
    fun settingsKeepIntsStringsAndTimestamps() {
        assertEquals(7, store.getInt("n", 7))
        store.putInt("n", 0)
        // A stored 0 is returned as 0, not mistaken for a missing value.
        assertEquals(0, store.getInt("n", 7))
        store.putString("s", "v")
        store.putTimestamp("t", "2026-12-16T00:00:00.000Z")
        assertEquals("v" to "2026-12-16T00:00:00.000Z", store.getString("s") to store.getTimestamp("t"))

        // Storing null clears the string.
        store.putString("s", null)
        assertNull(store.getString("s"))
        assertTrue(store.removeSetting("t"))
        assertNull(store.getTimestamp("t"))
        assertTrue(store.clearSettings())
        // After clearSettings, reads fall back to their defaults.
        assertEquals(7, store.getInt("n", 7))
    }

    @Test
    fun keyValuePairsAreSetAndRemoved() {
        assertTrue(store.setKeyValuePairs(listOf(KeyValuePair("a", "1"), KeyValuePair("b", "2"), KeyValuePair("a", "3"))))
        // When a key repeats in one call, the later value wins: "a" ends as "3".
        assertEquals(setOf(KeyValuePair("a", "3"), KeyValuePair("b", "2")), store.getKeyValuePairs().toSet())
        assertTrue(store.removeValuesForKeys(listOf("a")))
        assertEquals(listOf(KeyValuePair("b", "2")), store.getKeyValuePairs())
    }

    @Test
    fun keyTimestampCachesRemoveIdsByIdOrAge() {
        store.addUpdatedId("old")
        Thread.sleep(100)
        store.addUpdatedIds(listOf("new", "newer"))
        assertEquals(setOf("old", "new", "newer"), store.recentlyUpdatedIds().toSet())

        // Removes ids added more than 50 ms ago. "old" is about 100 ms old and goes, while the two
        // just added stay.
        assertTrue(store.removeRecentlyUpdatedIds(50L))
        assertEquals(setOf("new", "newer"), store.recentlyUpdatedIds().toSet())
        assertTrue(store.removeRecentlyUpdatedIds(listOf("new")))
        assertEquals(listOf("newer"), store.recentlyUpdatedIds())

        store.addLocalDeletedIds(listOf("d", "e"))
        assertTrue(store.removeRecentlyLocalDeletedId("d"))
        assertEquals(listOf("e"), store.recentlyLocalDeletedIds())
    }

    @Test
    fun theQueueKeepsItsOrderAndRemovesByKeyAndTag() {
        store.addObjectsToQueue(listOf(FifoQueueObject("a", Tag.BEFORE_SYNC), FifoQueueObject("b", Tag.AFTER_SYNC)))
        // The same key under another tag is a separate entry. Within AFTER_SYNC, entries keep
        // their insertion order, "b" then "a".
        store.addObjectsToQueue(listOf(FifoQueueObject("a", Tag.AFTER_SYNC)))
        assertEquals(listOf("b", "a"), store.getObjectsFromQueue(Tag.AFTER_SYNC).map { it.key })

        // Removal matches key and tag together, so "a" under BEFORE_SYNC stays.
        assertTrue(store.removeObjectsFromQueue("a", Tag.AFTER_SYNC))
        assertEquals(listOf(FifoQueueObject("a", Tag.BEFORE_SYNC)), store.getObjectsFromQueue(Tag.BEFORE_SYNC))
        assertEquals(listOf(FifoQueueObject("b", Tag.AFTER_SYNC)), store.getObjectsFromQueue(Tag.AFTER_SYNC))

        // Clears entries under every tag.
        assertTrue(store.clearQueue())
        assertTrue(store.getObjectsFromQueue(Tag.BEFORE_SYNC).isEmpty())
    }

    @Test
    fun aBatchRunsItsWorkAndUndoesAndSwallowsItsFailure() {
        store.inBatch {
            store.putInt("n", 1)
            add("a")
        }
        // The exception is not passed on, and the batch's write is undone.
        store.inBatch {
            store.putInt("n", 2)
            throw IllegalStateException("failed")
        }
        // Only the first batch's value of 1 remains.
        assertEquals(1, store.getInt("n", 0))
        assertEquals(listOf("a"), store.getLocalIds())
    }
}
