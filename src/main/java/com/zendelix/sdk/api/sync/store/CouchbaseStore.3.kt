package com.zendelix.sdk.api.sync.store

import android.net.Uri
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.Expression.property
import com.couchbase.lite.Expression.string
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Result
import com.couchbase.lite.Select
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueue
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.utils.CollectionUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class CouchbaseStore : SyncEngineStore {

    private lateinit var database: Database

    private var mediaDir: File? = null

    private val objectMapper: ObjectMapper

    private fun delete(id: String): Boolean {
        try {
            val document = database.defaultCollection?.getDocument(id) ?: return false
            return delete(document)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Returns false for an empty id list or a missing collection. Otherwise it returns true once
     * the query ran, even if single deletes failed. Rows lacking localId or backendId are skipped
     * entirely.
     */
    private fun deleteObjectsAndRelatedMedia(idProperty: String, ids: List<String>): Boolean {
        val collection = database.defaultCollection ?: return false

        if (ids.isEmpty()) {
            return false
        }

        val query = select("localId", "backendId", "state")
            .from(DataSource.collection(collection))
            .where(
                property("type").equalTo(string("sync_data"))
                    .and(property(idProperty).`in`(*asStringExpressionsArray(ids)))
            )

        try {
            query.execute().use { resultSet ->
                resultSet.forEach { result ->
                    val localId = result.getString("localId") ?: return@forEach
                    val backendId = result.getString("backendId") ?: return@forEach
                    val state = SyncObject.State.fromValue(result.getString("state"))

                    // Media is matched by a parentId equal to either the local or the backend id.
                    for (mediaId in getRelatedMediaDocuments(localId, backendId)) {
                        delete(mediaId)
                    }

                    // Objects not yet marked as deleted are only soft deleted
                    if (state != SyncObject.State.DELETED) {
                        softDelete(localId)
                    } else {
                        delete(localId)
                    }
                }
            }
            return true
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The dictionary is turned back into JSON and read by Jackson. A missing or non-dictionary
     * value gives null.
     */
    private fun <T> get(
        key: String,
        objectClass: Class<T>,
        result: Result
    ): T? {
        result.getDictionary(key)?.toJSON()?.let { json ->
            return objectMapper.readValue(json, objectClass)
        }

        return null
    }

    private fun getDocument(id: String): Document? {
        return database.defaultCollection?.getDocument(id)
    }

    private fun getMutableDocument(id: String): MutableDocument? {
        return getDocument(id)?.toMutable()
    }

    /**
     * A null or empty ids list applies no id filter. Deleted objects are excluded unless
     * allowDeletedObjects is set. Rows missing localId, timestamp or json are dropped. On a query
     * error, the rows read so far are returned.
     */
    private fun getObjects(
        ids: List<String>?,
        idProperty: String,
        jsonProperty: String,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        val collection = database.defaultCollection ?: return emptyList()

        StringBuilder().append("Getting objects with jsonProperty: ").append(jsonProperty)
            .also {
                if (ids != null) {
                    it.append("Filtered to ids ").append(ids.toTypedArray().contentToString())
                }
            }

        val from = select("localId", "backendId", "timestamp", jsonProperty)
            .from(DataSource.collection(collection))

        var expression: Expression = (property("type")
            .equalTo(string("sync_data")))

        if (!allowDeletedObjects) {
            expression = expression.and(
                property("state").notEqualTo(string(SyncObject.State.DELETED.rawValue))
            )
        }

        // The in clause is only added for a non-empty list, since an empty one would match
        // nothing.
        if (!ids.isNullOrEmpty()) {
            expression = expression.and(
                property(idProperty).`in`(*asStringExpressionsArray(ids))
            )
        }

        val query = from.where(expression)

        val syncDatabaseObjects = mutableListOf<SyncDatabaseObject>()
        val indexDeltas = mutableMapOf<SyncDatabaseObject, Int>()

        try {
            query.execute().use { resultSet ->
                resultSet.forEach { result ->
                    val localId = result.getString("localId")
                    val backendId = result.getString("backendId")
                    val timestamp = result.getString("timestamp")
                    val json = get(jsonProperty, ObjectNode::class.java, result)

                    if (localId != null && timestamp != null && json != null) {
                        val syncDatabaseObject =
                            SyncDatabaseObject(localId, timestamp, json)
                        syncDatabaseObjects += syncDatabaseObject
                        // Each object is keyed by the position of its id in ids. An id not found
                        // gives -1 and sorts first. For example, ids [b, a] with rows a, b gives
                        // a→1 and b→0, so the list becomes b, a.
                        val index = ids?.indexOf(if (idProperty == "backendId") backendId else localId)
                        if (index != null) {
                            indexDeltas[syncDatabaseObject] = index
                        }
                    }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        // Restore original order
        if (indexDeltas.isNotEmpty()) {
            // sortedWith is stable, so objects with equal positions keep their query order. The
            // result replaces the list contents in place.
            syncDatabaseObjects.sortedWith { object1, object2 ->
                val index1 = indexDeltas.getOrElse(object1) { syncDatabaseObjects.size }
                val index2 = indexDeltas.getOrElse(object2) { syncDatabaseObjects.size }
                index1.compareTo(index2)
            }.let { syncDatabaseObjects.clear(); syncDatabaseObjects.addAll(it) }
        }

        return syncDatabaseObjects
    }

    /**
     * Matches documents of any media type whose parentId is one of the given ids. A query error
     * yields an empty list rather than a partial one.
     */
    private fun getRelatedMediaDocuments(vararg possibleParentIds: String): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        if (possibleParentIds.isEmpty()) {
            return emptyList()
        }

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
                    .and(property("parentId").`in`(*asStringExpressionsArray(possibleParentIds.toList())))
            )

        val relatedMediaIds = mutableListOf<String>()

        try {
            query.execute().use { resultSet ->
                resultSet.forEach { result ->
                    val localId = result.getString("localId") ?: return@forEach

                    relatedMediaIds += localId
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return emptyList()
        }

        return relatedMediaIds
    }

    /**
     * The cached ids are the document's keys. A missing document gives an empty list.
     */
    private fun keyTimestampCacheIds(documentKey: String): List<String> {
        val document = getDocument(documentKey)
        val ids = document?.keys?.toList()
        return ids ?: emptyList()
    }

    /**
     * Parse failures are printed and give null, the same as a missing key.
     */
    private inline fun <reified T> loadFromString(
        key: String,
        objectClass: Class<T>,
        document: Document
    ): T? {
        document.getString(key)?.let { json ->
            try {
                return objectMapper.readValue(json, objectClass)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return null
    }

    private fun removeIdFromKeyTimestampCache(documentKey: String, idToRemove: String): Boolean {
        return removeIdsFromKeyTimestampCache(documentKey, CollectionUtils.wrap(idToRemove))
    }

    /**
     * Removes every entry stored more than olderThanMillis ago. A value of 0, which getLong also
     * returns for a missing or non-numeric value, is always kept. With olderThanMillis 60000, an
     * entry 90000 ms old is removed and one exactly 60000 ms old stays. A missing document counts
     * as success, and the document is saved only when something changed.
     */
    private fun removeIdsFromKeyTimestampCache(
        documentKey: String,
        olderThanMillis: Long
    ): Boolean {
        val document = getMutableDocument(documentKey) ?: return true

        var changed = false

        val currentTimestamp = System.currentTimeMillis()

        // Keys are copied first because entries are removed while looping.
        for (key in document.keys.toList()) {
            val timestamp = document.getLong(key)
            if (timestamp == 0L) continue
            if (currentTimestamp - timestamp <= olderThanMillis) continue
            document.remove(key)
            changed = true
        }

        return !changed || save(document)
    }

    /**
     * Removes NaN and infinite numbers, also from nested maps, as they cannot be stored.
     */
    private fun removeInvalidNumberEntries(map: Map<*, *>) {
        val invalidKeys = mutableSetOf<Any>()
        for ((key, value) in map.entries) {
            if (key == null || value == null) continue
            when (value) {
                is Double -> if (value.isNaN() || value.isInfinite()) {
                    invalidKeys += key
                }
                is Float -> if (value.isNaN() || value.isInfinite()) {
                    invalidKeys += key
                }
                is MutableMap<*, *> -> removeInvalidNumberEntries(value)
            }
        }

        for (invalidKey in invalidKeys) {
            @Suppress("UNCHECKED_CAST")
            (map as MutableMap<Any?, Any?>).remove(invalidKey)
        }
    }

    private fun restore(localId: String): Boolean {
        val document = database.defaultCollection?.getDocument(localId) ?: return false
        return restore(document)
    }

    /**
     * With no default collection, nothing is written yet true is returned.
     */
    private fun save(document: MutableDocument): Boolean {
        try {
            database.defaultCollection?.save(document)
            return true
        } catch (e: CouchbaseLiteException) {
            StringBuilder().append("Error while saving document with id ").append(document.id)
            e.printStackTrace()
        }

        return false
    }

    /**
     * The value is stored as a JSON string. A serialization failure returns false without saving.
     */
    private inline fun <reified T> saveAsString(
        key: String,
        objectValue: T?,
        document: MutableDocument
    ): Boolean {
        try {
            val json = objectMapper.writeValueAsString(objectValue)
            document.setString(key, json)
            return save(document)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
        }

        return false
    }

    private fun select(vararg properties: String): Select {
        return select(listOf(*properties))
    }

    private fun <T> set(key: String, objectValue: T?, document: MutableDocument) {
        // toMutableMap gives removeInvalidNumberEntries a map it can remove from. The value is
        // stored as a dictionary, not a JSON string.
        val result = objectMapper.convertValue(objectValue, object : TypeReference<Map<String, Any?>>() {})
            .toMutableMap()
        removeInvalidNumberEntries(result)
        document.setValue(key, result)
    }

    private fun softDelete(localId: String): Boolean {
        val document = database.defaultCollection?.getDocument(localId) ?: return false
        return softDelete(document)
    }

    /**
     * The id is URL-encoded so it forms a single file name inside mediaDir. An existing file is
     * overwritten. Returns a file URI string, or null on an I/O error.
     */
    private fun writeDataToFile(localId: String, data: InputStream): String? {
        try {
            val file = File(mediaDir, URLEncoder.encode(localId, StandardCharsets.UTF_8.name()))
            val outputStream = FileOutputStream(file, false)
            StreamUtils.copyStream(data, outputStream)
            outputStream.flush()
            outputStream.close()
            data.close()
            return Uri.fromFile(file).toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    override fun addBlob(
        id: String,
        key: String,
        parentId: String,
        metadata: ObjectNode,
        data: InputStream,
        timestamp: String
    ): Boolean {
        val blobId = createBlobId(id, key)
        val document = createDocument(blobId, "sync_data_blob", true) ?: return false
        document.setString("localId", blobId)
        document.setString("backendId", blobId)
        document.setString("parentId", parentId)
        document.setString("key", key)
        set("metadata", metadata, document)
        // If the data cannot be written, the document is never saved.
        val dataUri = writeDataToFile(blobId, data) ?: return false
        document.setString("dataUri", dataUri)
        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())
        return save(document)
    }

    override fun addLocalDeletedId(id: String): Boolean {
        // Locally deleted ids use their own cache document, separate from updated ids in kt_cache.
        return addIdToKeyTimestampCache("kt_cache_local_deleted_ids", id)
    }

    override fun addLocalDeletedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache("kt_cache_local_deleted_ids", ids)
    }

    override fun addMedia(
        type: SyncMedia.Type,
        backendId: String?,
        localId: String,
        parentId: String?,
        json: ObjectNode,
        data: InputStream,
        timestamp: String
    ): Boolean {
        val document = createDocument(localId, type.rawValue, true) ?: return false
        document.setString("localId", localId)
        // Without a backend id, the local id is used for both.
        document.setString("backendId", backendId ?: localId)
        document.setString("parentId", parentId)
        set("json", json, document)
        val dataUri = writeDataToFile(localId, data) ?: return false
        document.setString("dataUri", dataUri)
        document.setString("timestamp", timestamp)
        document.setString("state", SyncMedia.State.NEW.rawValue)
        document.setLong("updatedAt", System.currentTimeMillis())
        return save(document)
    }

    override fun addObject(
        backendId: String,
        localId: String,
        parentId: String?,
        json: ObjectNode,
        snippetJson: ObjectNode?,
        timestamp: String
    ): Boolean {
        // A null document aborts before any property is set.
        val document = createDocument(localId, "sync_data", false)
        if (document == null) {
            StringBuilder().append("DOCUMENT WITH ID ").append(localId)
                .append(" ALREADY CREATED...")
            return false
        }

        document.setString("localId", localId)
        document.setString("backendId", backendId)
        parentId?.let { document.setString("parentId", it) }

        document.setString("state", SyncObject.State.NEW.rawValue)

        set("json", json, document)
        snippetJson?.let { set("snippetJson", it, document) }

        document.setString("timestamp", timestamp)

        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    override fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean {
        val document = getMutableDocument("fifo_queue") ?: createDocument("fifo_queue", "fifo_queue", false) ?: return false
        // setData with an empty map replaces all properties of a document that has no queue yet.
        if (!document.contains("fifo_queue")) document.setData(mutableMapOf<String, Any?>())

        val queue = loadFromString("fifo_queue", FifoQueue::class.java, document)

        val existingEntries = queue?.objects?.toMutableList() ?: mutableListOf()
        // New objects are appended after the stored ones, keeping first-in, first-out order.
        existingEntries += objects

        return saveAsString("fifo_queue", FifoQueue(existingEntries), document)
    }

    override fun addUpdatedId(id: String): Boolean {
        return addIdToKeyTimestampCache("kt_cache", id)
    }
}
