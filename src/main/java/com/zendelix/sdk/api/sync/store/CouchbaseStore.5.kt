package com.zendelix.sdk.api.sync.store

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.Expression
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueue
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore

/**
 * Store backed by one Couchbase Lite database. Sync objects are documents whose "type" is
 * "sync_data", and media documents use a media type raw value as "type". Settings, the key-value
 * cache and the queue are each read as a single document fetched by its id.
 */
internal class CouchbaseStore : SyncEngineStore {

    /**
     * Every method reads this, so it must be assigned first. Otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var database: Database
    var softDeletionDisabled = false

    override fun getDeletedSyncObject(id: String): SyncObject? {
        val collection =
            database.defaultCollection ?: return null

        val query = select(
            "localId",
            "backendId",
            "parentId",
            "state",
            "timestamp",
            "serverTimestamp",
            "json",
            "serverJson"
        )
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(
                    Expression.string("sync_data")
                ).and(
                    Expression.property("state").equalTo(
                        Expression.string(SyncObject.State.DELETED.rawValue)
                    )
                ).and(
                    Expression.property("backendId").equalTo(
                        Expression.string(id)
                    )
                )
            )

        try {
            val result = query.execute().iterator()
            // Only the first matching row is used. The query has no ordering, so if several
            // deleted documents share a backendId, which one comes back is not fixed.
            if (result.hasNext()) {
                with(result.next()) {
                    // A missing required field makes the whole call return null; later rows are
                    // not tried.
                    val backendId = getString("backendId") ?: return null
                    val localId = getString("localId") ?: return null
                    val json = get("json", ObjectNode::class.java, this) ?: return null
                    val timestamp = getString("timestamp") ?: return null
                    val parentId = getString("parentId")
                    val serverTimestamp = getString("serverTimestamp")
                    val serverJson = get("serverJson", ObjectNode::class.java, this)
                    val state = SyncObject.State.fromValue(getString("state"))

                    return SyncObject(
                        backendId = backendId,
                        localId = localId,
                        parentId = parentId,
                        json = json,
                        timestamp = timestamp,
                        _serverJson = serverJson,
                        _serverTimestamp = serverTimestamp,
                        state = state
                    )
                }
            }
        } catch (e: CouchbaseLiteException) {
            // A failed query is indistinguishable from "not found" to the caller.
            e.printStackTrace()
        }

        return null
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        val document = getDocument("settings")
        return if (document != null) {
            // Couchbase Lite's getInt returns 0 for a missing key, so without this check a stored
            // 0 and an absent key would look the same and defaultValue would never apply.
            if (document.contains(key)) {
                document.getInt(key)
            } else {
                defaultValue
            }
        } else {
            defaultValue
        }
    }

    override fun getKeyValuePairs(): List<KeyValuePair> {
        val document = getDocument("kv_cache")
        // A missing cache document gives an empty list.
        val map = (document?.toMap() ?: return mutableListOf()).toMutableMap().apply {
            // "type" is the document's own marker, not a cached pair. Non-string values are
            // dropped as well.
            remove("type")
        }

        return map.entries.mapNotNull { (key, value) ->
            (value as? String)?.let {
                KeyValuePair(key = key, value = it)
            }
        }
    }

    /**
     * Local ids of all sync objects that are not marked DELETED. Rows without a localId are left
     * out.
     */
    override fun getLocalIds(): List<String> {
        val collection =
            database.defaultCollection ?: return listOf()

        val query = select(
            "localId"
        ).from(
            DataSource.collection(collection)
        ).where(
            Expression.property("type").equalTo(
                Expression.string("sync_data")
            ).and(
                Expression.property("state").notEqualTo(
                    Expression.string(SyncObject.State.DELETED.rawValue)
                )
            )
        )

        val result = mutableListOf<String>()
        try {
            // use closes the result set even when iteration throws.
            query.execute().use { resultSet ->
                resultSet.forEach { row ->
                    row.getString("localId")?.let { result.add(it) }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getLocalSyncIds(): List<ResultIdObject> {
        val collection =
            database.defaultCollection ?: return listOf()

        val query = select(
            "backendId",
            "timestamp"
        ).from(
            DataSource.collection(collection)
        ).where(
            Expression.property("type").equalTo(
                Expression.string("sync_data")
            ).and(
                Expression.property("state").notEqualTo(
                    Expression.string(SyncObject.State.DELETED.rawValue)
                )
            )
        )

        val result = mutableListOf<ResultIdObject>()
        try {
            query.execute().forEach { resultSet ->
                val backendId = resultSet.getString("backendId")
                val timestamp = resultSet.getString("timestamp")
                // entries without backendId or timestamp are skipped
                if (backendId != null && timestamp != null) {
                    result.add(ResultIdObject(backendId, timestamp))
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getMappedBackendIds(localIds: List<String>): Map<String, String?> {
        val collection =
            database.defaultCollection ?: return mapOf()

        // Returns early so no query is built with an empty IN list.
        if (localIds.isEmpty()) {
            return mapOf()
        }

        val query = select(
            "localId",
            "backendId"
        ).from(
            DataSource.collection(collection)
        ).where(
            Expression.property("type").equalTo(
                Expression.string("sync_data")
            ).and(
                Expression.property("localId").`in`(
                    *asStringExpressionsArray(localIds)
                )
            ).and(
                Expression.property("state").notEqualTo(
                    Expression.string(SyncObject.State.DELETED.rawValue)
                )
            )
        )

        // default NULL for all ids
        val result = mutableMapOf<String, String?>()
        // Every requested id is pre-filled with null, so the map always has one key per distinct
        // input id. For example, [a, b] with only a mapped to X gives {a: X, b: null}. Duplicate
        // inputs collapse into one key, and a failed query leaves every value null.
        localIds.forEach { id -> result[id] = null }

        try {
            query.execute().use { resultSet ->
                resultSet.forEach { row ->
                    row.getString("localId")?.let { id ->
                        result[id] = row.getString("backendId")
                    }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getMappedLocalIds(backendIds: List<String>): Map<String, String?> {
        val collection =
            database.defaultCollection ?: return mapOf()

        // Returns early so no query is built with an empty IN list.
        if (backendIds.isEmpty()) {
            return mapOf()
        }

        val query = select(
            "localId",
            "backendId"
        ).from(
            DataSource.collection(collection)
        ).where(
            Expression.property("type").equalTo(
                Expression.string("sync_data")
            ).and(
                Expression.property("backendId").`in`(
                    *asStringExpressionsArray(backendIds)
                )
            ).and(
                Expression.property("state").notEqualTo(
                    Expression.string(SyncObject.State.DELETED.rawValue)
                )
            )
        )

        // default NULL for all ids
        val result = mutableMapOf<String, String?>()
        // Every requested id is pre-filled with null, so unmatched or deleted ids still appear as
        // keys. A failed query leaves every value null.
        backendIds.forEach { id -> result[id] = null }

        try {
            query.execute().use { resultSet ->
                resultSet.forEach { row ->
                    row.getString("backendId")?.let { id ->
                        result[id] = row.getString("localId")
                    }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getMedia(localId: String): SyncMedia? {
        // The media document is looked up by its document id. The returned localId is the one
        // stored inside the document.
        with(getDocument(localId) ?: return null) {
            val resolvedLocalId = getString("localId") ?: return null
            val backendId = getString("backendId") ?: return null
            val node = get("json", ObjectNode::class.java, this) ?: return null
            val dataUri = getString("dataUri") ?: return null
            val timestamp = getString("timestamp") ?: return null
            val parentId = getString("parentId")
            val state = SyncMedia.State.from(getString("state"))
            // A missing or unknown type falls back to IMAGE instead of failing.
            val type = SyncMedia.Type.from(getString("type")) ?: SyncMedia.Type.IMAGE

            return SyncMedia(
                type = type,
                backendId = backendId,
                localId = resolvedLocalId,
                parentId = parentId,
                json = node,
                dataUri = dataUri,
                timestamp = timestamp,
                state = state
            )
        }
    }

    override fun getMediaBackendIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection =
            database.defaultCollection ?: return listOf()

        var query: Expression? =
            Expression.property("type").equalTo(Expression.string(type.rawValue))
        // A null parentId applies no parent filter, so media of every parent is returned, not just
        // media without a parent. No state filter is applied either.
        parentId?.let {
            query = query?.and(
                Expression.property("parentId").equalTo(
                    Expression.string(it)
                )
            )
        }

        val select = select(
            "backendId"
        ).from(
            DataSource.collection(collection)
        ).where(query)

        val result = mutableListOf<String>()
        try {
            select.execute().use { resultSet ->
                resultSet.forEach { row ->
                    row.getString("backendId")?.let { result.add(it) }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getMediaByBackendId(backendId: String): List<SyncMedia> {
        val collection =
            database.defaultCollection ?: return listOf()

        val query = select(
            "type",
            "localId",
            "backendId",
            "parentId",
            "json",
            "dataUri",
            "timestamp",
            "state"
        ).from(
            DataSource.collection(collection)
        ).where(
            Expression.property("type").`in`(
                *asStringExpressionsArray(SyncMedia.Type.allRawValues())
            ).and(
                Expression.property("backendId").equalTo(
                    Expression.string(backendId)
                )
            )
        )

        val result = mutableListOf<SyncMedia>()
        try {
            query.execute().use { resultSet ->
                resultSet.forEach { with(it) {
                    // A row missing any required field is skipped, and the remaining rows are
                    // still read.
                    val localId = getString("localId") ?: return@forEach
                    val resolvedBackendId = getString("backendId") ?: return@forEach
                    val node = get("json", ObjectNode::class.java, this) ?: return@forEach
                    val dataUri = getString("dataUri") ?: return@forEach
                    val timestamp = getString("timestamp") ?: return@forEach
                    val parentId = getString("parentId")
                    val state = SyncMedia.State.from(getString("state"))
                    val type = SyncMedia.Type.from(getString("type")) ?: SyncMedia.Type.IMAGE

                    result.add(
                        SyncMedia(
                            type = type,
                            backendId = resolvedBackendId,
                            localId = localId,
                            parentId = parentId,
                            json = node,
                            dataUri = dataUri,
                            timestamp = timestamp,
                            state = state
                        )
                    )
                } }

            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            // On failure, rows already collected are discarded and an empty list is returned.
            return listOf()
        }

        return result
    }

    override fun getMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection =
            database.defaultCollection ?: return listOf()

        var query: Expression? =
            Expression.property("type").equalTo(Expression.string(type.rawValue))
        // A null parentId applies no parent filter, so local ids of every parent are returned.
        parentId?.let {
            query = query?.and(
                Expression.property("parentId").equalTo(
                    Expression.string(it)
                )
            )
        }

        val select = select(
            "localId"
        ).from(
            DataSource.collection(collection)
        ).where(query)

        val result = mutableListOf<String>()
        try {
            select.execute().use { resultSet ->
                resultSet.forEach { row ->
                    row.getString("localId")?.let { result.add(it) }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getObjectsByBackendIds(
        backendIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        // Full objects are read from the "json" property, matched on backendId.
        return getObjects(backendIds, "backendId", "json", allowDeletedObjects)
    }

    override fun getObjectsByLocalIds(
        localIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(localIds, "localId", "json", allowDeletedObjects)
    }

    override fun getObjectsFromQueue(tag: SyncEngineQueueStore.Tag): List<FifoQueueObject> {
        // The whole queue lives in one document. Objects with the given tag are returned in the
        // queue's stored order, and an unreadable queue gives an empty list.
        val document = getDocument("fifo_queue") ?: return mutableListOf()
        val queue = loadFromString("fifo_queue", FifoQueue::class.java, document)
        val result = mutableListOf<FifoQueueObject>()
        if (queue != null) {
            for (queueObject in queue.objects) {
                if (queueObject.tag == tag) {
                    result.add(queueObject)
                }
            }
        }
        return result
    }

    /**
     * Parent ids of media in any state other than SYNCED. A parent appears once per unsynced media
     * item, so duplicates are possible, and media without a parentId contribute nothing.
     */
    override fun getParentIdsOfUnsyncedMedia(): List<String> {
        val collection =
            database.defaultCollection ?: return listOf()

        val query = select(
            "parentId"
        ).from(
            DataSource.collection(collection)
        ).where(
            Expression.property("type").`in`(
                *asStringExpressionsArray(SyncMedia.Type.allRawValues())
            ).and(
                Expression.property("state").notEqualTo(
                    Expression.string(SyncMedia.State.SYNCED.rawValue)
                )
            )
        )

        val result = mutableListOf<String>()
        try {
            query.execute().use { resultSet ->
                resultSet.forEach { row ->
                    row.getString("parentId")?.let { result.add(it) }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getSnippetObjectsByBackendIds(
        backendIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        // Same lookup as getObjectsByBackendIds, but reads "snippetJson" instead of "json".
        return getObjects(backendIds, "backendId", "snippetJson", allowDeletedObjects)
    }

    override fun getSnippetObjectsByLocalIds(
        localIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        // Same lookup as getObjectsByLocalIds, but reads "snippetJson" instead of "json".
        return getObjects(localIds, "localId", "snippetJson", allowDeletedObjects)
    }

    /**
     * Null when the settings document or the key is missing.
     */
    override fun getString(key: String): String? {
        val document = getDocument("settings")
        return document?.getString(key)
    }

}
