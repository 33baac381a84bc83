package com.zendelix.sdk.api.sync.store

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.Meta
import com.couchbase.lite.Ordering
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.Select
import com.couchbase.lite.SelectResult
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import java.util.Date
import java.util.concurrent.TimeUnit

class CouchbaseStore : SyncEngineStore {

    companion object {

        /**
         * For example, id "abc" and key "photo" give "abc_photo".
         */
        private fun createBlobId(id: String, key: String) = "${id}_$key"
    }

    /**
     * This must be assigned before any store call, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var database: Database

    /**
     * When true, softDelete purges documents instead of marking them DELETED.
     */
    var softDeletionDisabled = false

    private val objectMapper: ObjectMapper = ObjectMapper()

    // -----------------------------------------------------------------------------------------------------------------
    // Store: Remove
    // -----------------------------------------------------------------------------------------------------------------

    override fun removeRecentlyLocalDeletedId(id: String) =
        removeIdFromKeyTimestampCache("kt_cache_local_deleted_ids", id)

    override fun removeRecentlyLocalDeletedIds(ids: List<String>) =
        removeIdsFromKeyTimestampCache("kt_cache_local_deleted_ids", ids)

    override fun removeRecentlyLocalDeletedIds(olderThanMillis: Long) =
        removeIdsFromKeyTimestampCache("kt_cache_local_deleted_ids", olderThanMillis)

    override fun removeRecentlyUpdatedIds(ids: List<String>) =
        removeIdsFromKeyTimestampCache("kt_cache", ids)

    override fun removeRecentlyUpdatedIds(olderThanMillis: Long) =
        removeIdsFromKeyTimestampCache("kt_cache", olderThanMillis)

    override fun removeSetting(key: String): Boolean {
        // If no settings document exists, an empty one is created and saved, so the removal still
        // leaves a settings document behind.
        val document = getMutableDocument("settings") ?: createDocument(
            "settings",
            "settings",
            false
        )
        ?: return false

        document.remove(key)
        return save(document)
    }

    override fun removeValuesForKeys(keys: List<String>): Boolean {
        // With no kv_cache document there are no values to remove, which counts as success.
        val document = getMutableDocument("kv_cache") ?: return true

        keys.forEach {
            document.remove(it)
        }

        return save(document)
    }

    override fun resetAll(onlySyncedObjects: Boolean): Boolean {
        val collection = database.defaultCollection ?: return false

        val query = if (onlySyncedObjects) {
            QueryBuilder
                .select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(collection))
                .where(
                    Expression
                        .property("type")
                        .equalTo(Expression.string("sync_data"))
                        .and(
                            Expression
                                .property("state")
                                .equalTo(Expression.string(SyncObject.State.SYNCED.rawValue))
                        )
                )
        }
        else {
            QueryBuilder
                .select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(collection))
        }

        try {
            query.execute().use { resultSet ->
                var allDeleted = true

                // A failed delete is recorded, but the remaining documents are still processed.
                for (result in resultSet) {
                    val id = result.getString(0) ?: continue

                    if (!delete(id)) {
                        allDeleted = false
                    }
                }

                var deleted: Boolean

                // The FIFO queue is dropped only on a full reset. Settings and both caches below
                // are deleted in both modes.
                if (!onlySyncedObjects) {
                    // FIFO Queue
                    deleted = delete("fifo_queue")
                    if (!deleted) {
                        allDeleted = false
                    }
                }

                // Delete settings
                deleted = delete("settings")
                if (!deleted) {
                    allDeleted = false
                }

                // Delete key-value cache
                deleted = delete("kv_cache")
                if (!deleted) {
                    allDeleted = false
                }

                // Delete last-updated timestamps / key-timestamp cache
                deleted = delete("kt_cache")
                if (!deleted) {
                    allDeleted = false
                }

                // Delete key-timestamp cache of locally deleted ids
                deleted = delete("kt_cache_local_deleted_ids")
                if (!deleted) {
                    allDeleted = false
                }

                return allDeleted
            }
        }
        catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    override fun restoreObjects(localIds: List<String>): Boolean {
        if (localIds.isEmpty()) {
            return false
        }

        // Stops restoring after the first failure
        var restored = true
        localIds.forEach {
            // Because && short-circuits, restore(it) is not even called for the ids after the
            // first false, and the method then returns false. An empty list also returns false.
            restored = restored && restore(it)
        }

        return restored
    }

    override fun setKeyValuePairs(keyValuePairs: List<KeyValuePair>): Boolean {
        val document = getMutableDocument("kv_cache") ?: createDocument(
            "kv_cache",
            "kv_cache",
            false
        ) ?: return false

        keyValuePairs.forEach {
            // When keys repeat, the later pair overwrites the earlier one within the same save.
            document.setString(it.key, it.value)
        }

        return save(document)
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Store: SyncObject
    // -----------------------------------------------------------------------------------------------------------------

    override fun setSyncObject(
        id: String,
        localId: String,
        localJson: ObjectNode,
        localSnippetJson: ObjectNode,
        localTimestamp: String,
        serverJson: ObjectNode,
        serverTimestamp: String
    ): Boolean {

        var updated = true

        var document = getMutableDocument(localId)
        document = if (document != null) {
            val oldBackendId = document.getString("backendId")
            // A new backend id means media documents still point at the old one through parentId.
            // They are re-pointed before the object itself is saved.
            if (oldBackendId != null && id != oldBackendId) {
                // Point related media to the new backend id.
                val relatedMediaDocumentIds = getRelatedMediaDocuments(oldBackendId)
                for (mediaDocumentId in relatedMediaDocumentIds) {
                    val mediaDocument = getMutableDocument(mediaDocumentId) ?: continue

                    mediaDocument.setString("parentId", id)
                    if (!save(mediaDocument)) {
                        // A media save failure does not stop the loop or the object save. It only
                        // makes the overall result false.
                        updated = false
                    }
                }
            }
            document
        }
        else {
            val mutableDocument = createDocument(localId, "sync_data", false) ?: return false
            mutableDocument
        }

        document.setString("localId", localId)
        document.setString("timestamp", localTimestamp)
        document.setString("serverTimestamp", serverTimestamp)
        document.setString("backendId", id)
        // Whatever its previous state, the object is written as SYNCED with updatedAt set to now,
        // which also moves it to the back of the trim order.
        document.setString("state", SyncObject.State.SYNCED.rawValue)
        document.setLong("updatedAt", System.currentTimeMillis())

        set("json", localJson, document)
        set("snippetJson", localSnippetJson, document)
        set("serverJson", serverJson, document)

        return save(document) && updated
    }

    /**
     * A negative objectCount does nothing. Failures are printed, not reported.
     */
    fun trimToObjectCount(objectCount: Int, softDelete: Boolean) {
        val collection = database.defaultCollection ?: return

        if (objectCount < 0) {
            return
        }

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                Expression
                    .property("type")
                    .equalTo(Expression.string("sync_data"))
                    .and(
                        Expression
                            .property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
            )
            .orderBy(Ordering.property("updatedAt").ascending())

        val localIds = mutableListOf<String>()

        try {
            query.execute().use { resultSet ->
                for (result in resultSet) {
                    val localId = result.getString("localId") ?: continue
                    localIds.add(localId)
                }
            }
        }
        catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return
        }

        if (localIds.size <= objectCount) {
            return
        }

        // For example, 10 live objects with objectCount 7 removes the 3 oldest. An objectCount of
        // 0 removes all of them.
        val toRemoveCount = localIds.size - objectCount
        var index = 0L
        while (index < toRemoveCount) {
            if (softDelete) {
                softDelete(localIds[index.toInt()])
            }
            else {
                delete(localIds[index.toInt()])
            }
            index++
        }
    }

    override fun updateMedia(
        localId: String,
        newBackendId: String?,
        json: ObjectNode,
        state: SyncMedia.State,
        timestamp: String
    ): Boolean {

        // A null newBackendId keeps the stored backendId.
        val document = getMutableDocument(localId) ?: return false

        set("json", json, document)
        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())
        if (newBackendId != null) {
            document.setString("backendId", newBackendId)
        }
        document.setString("state", state.rawValue)

        return save(document)
    }

    override fun updateObject(localId: String, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): Boolean {
        val document = getMutableDocument(localId) ?: return false

        set("json", json, document)
        if (snippetJson != null) {
            set("snippetJson", snippetJson, document)
        }
        document.setString("timestamp", timestamp)

        val oldState = SyncObject.State.fromValue(document.getString("state"))
        // An object that was never synced stays NEW. Every other state, SYNCED and DELETED
        // included, becomes UPDATED.
        val newState = if (oldState == SyncObject.State.NEW) SyncObject.State.NEW else SyncObject.State.UPDATED
        document.setString("state", newState.rawValue)

        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    override fun updateSyncObjectBackendId(backendId: String, newBackendId: String): Boolean {
        val collection = database.defaultCollection ?: return false

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                Expression
                    .property("type")
                    .equalTo(Expression.string("sync_data"))
                    .and(
                        Expression
                            .property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                    .and(
                        Expression
                            .property("backendId")
                            .equalTo(Expression.string(backendId))
                    )
            )

        try {
            query.execute().use { resultSet ->
                for (result in resultSet) {
                    // Only the first matching object is changed. A missing localId or document
                    // ends the loop, so the result is false.
                    val localId = result.getString("localId") ?: break
                    val document = getMutableDocument(localId) ?: break

                    document.setString("backendId", newBackendId)
                    return save(document)
                }
                return false
            }
        }
        catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    override fun updateSyncObjectState(localId: String, newState: SyncObject.State): Boolean {
        val document = getMutableDocument(localId) ?: return false

        document.setString("state", newState.rawValue)

        return save(document)
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------------------------------------------------

    private fun asDoubleExpressionsArray(values: List<Double>): Array<Expression> {
        return values.map { Expression.doubleValue(it) }.toTypedArray()
    }

    private fun asIntegerExpressionsArray(values: List<Int>): Array<Expression> {
        return values.map { Expression.intValue(it) }.toTypedArray()
    }

    private fun asLongExpressionsArray(values: List<Long>): Array<Expression> {
        return values.map { Expression.longValue(it) }.toTypedArray()
    }

    private fun asStringExpressionsArray(values: List<String>): Array<Expression> {
        return values.map { Expression.string(it) }.toTypedArray()
    }

    private fun restore(document: Document): Boolean {
        if ("sync_data" == document.getString("type")
            && SyncObject.State.DELETED.rawValue == document.getString("state")
        ) {
            try {
                // A null expiration cancels the pending automatic purge set by softDelete.
                database.defaultCollection?.setDocumentExpiration(document.id, null)

                val updatedDocument = document.toMutable()
                updatedDocument.setString("state", SyncObject.State.UPDATED.rawValue)
                save(updatedDocument)
            }
            catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }

            return true
        }

        return false
    }

    private fun select(properties: Collection<String>): Select {
        val selectResults = properties.map {
            val property = Expression.property(it)
            // Each column is aliased by its own property name, so results can be read with
            // getString("localId").
            SelectResult.expression(property).`as`(it)
        }.toTypedArray()

        return QueryBuilder.select(*selectResults)
    }

    /**
     * Mark the document as deleted and set expiration to 2 days.
     */
    private fun softDelete(document: Document): Boolean {
        if (!softDeletionDisabled
            && "sync_data" == document.getString("type")
        ) {
            try {
                // For example, now + 172,800,000 ms. Couchbase Lite purges the document by itself
                // at that time unless restore clears the expiration first.
                val expiration = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2))
                database.defaultCollection?.setDocumentExpiration(document.id, expiration)

                val updatedDocument = document.toMutable()
                updatedDocument.setString("state", SyncObject.State.DELETED.rawValue)
                save(updatedDocument)
            }
            catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }

            return true
        }

        // When soft deletion is disabled, or the document is not sync_data, it is purged at once.
        return delete(document)
    }

    private fun delete(document: Document): Boolean {
        try {
            // Purge removes the document locally without leaving a deletion tombstone.
            database.defaultCollection?.purge(document)
        }
        catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    private fun <T> get(key: String, objectClass: Class<T>, document: Document): T? {
        // Returns null when the key is missing. Otherwise the dictionary goes through JSON text so
        // that Jackson can map it onto objectClass.
        val dictionary = document.getDictionary(key) ?: return null

        return objectMapper.readValue(
            dictionary.toJSON(),
            objectClass
        )
    }

    private fun removeIdsFromKeyTimestampCache(documentKey: String, idsToRemove: List<String>): Boolean {
        // With no cache document there is nothing to remove, which counts as success.
        val document = getMutableDocument(documentKey) ?: return true

        // The keys are copied first, so the document is not mutated while its own key set is being
        // iterated.
        val keys = document.keys.toMutableList()
        val ids = idsToRemove.toSet()

        var removed = false
        for (key in keys) {
            if (ids.contains(key)) {
                document.remove(key)
                removed = true
            }
        }

        // Only saves when something was removed
        return !removed || save(document)
    }

}
