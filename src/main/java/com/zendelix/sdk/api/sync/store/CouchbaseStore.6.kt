package com.zendelix.sdk.api.sync.store

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.Expression
import com.couchbase.lite.Function
import com.couchbase.lite.Ordering
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueue
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.utils.CollectionUtils

// Sync engine store that keeps its data in a Couchbase Lite database.
internal class CouchbaseStore private constructor(

) : SyncEngineStore {

    /**
     * Accessing this before it is assigned throws UninitializedPropertyAccessException. Every
     * method reaches the database through this field.
     */
    private lateinit var database: Database

    override fun getSyncObject(id: String): SyncObject? {
        val collection = database.defaultCollection
            ?: return null

        val query = select(
            "localId",
            "backendId",
            "parentId",
            "state",
            "timestamp",
            "serverTimestamp",
            "json",
            "serverJson",
        ).from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                    .and(
                        Expression.property("backendId")
                            .equalTo(Expression.string(id))
                    )
            )

        try {
            // Only the first matching row is used. If that row lacks backendId, localId, json or
            // timestamp, the result is null and no later row is tried.
            for (result in query.execute()) {
                val backendId: String = result.getString("backendId")
                    ?: return null
                val localId: String = result.getString("localId")
                    ?: return null
                val json: ObjectNode = get("json", ObjectNode::class.java, result)
                    ?: return null
                val timestamp: String = result.getString("timestamp")
                    ?: return null
                val parentId: String? = result.getString("parentId")
                val serverTimestamp: String? = result.getString("serverTimestamp")
                val serverJson: ObjectNode? = get("serverJson", ObjectNode::class.java, result)
                // parentId, serverTimestamp, serverJson and the state string may be missing
                // without rejecting the row.
                val state: SyncObject.State = SyncObject.State.fromValue(result.getString("state"))

                return SyncObject(
                    backendId,
                    localId,
                    parentId,
                    json,
                    timestamp,
                    serverJson,
                    serverTimestamp,
                    state
                )
            }
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return null
    }

    override fun getSyncObjects(backendIds: Collection<String>): Map<String, SyncObject> {
        val collection = database.defaultCollection
            ?: return emptyMap()

        // Checked before building the query, so `in` is never built with an empty list.
        if (backendIds.isEmpty()) return emptyMap()

        val query = select(
            "localId",
            "backendId",
            "parentId",
            "state",
            "timestamp",
            "serverTimestamp",
            "json",
            "serverJson",
        ).from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                    .and(
                        Expression.property("backendId")
                            .`in`(*asStringExpressionsArray(backendIds.toList()))
                    )
            )

        val resultObjects = mutableMapOf<String, SyncObject>()
        try {
            query.execute().use { resultSet ->
                for (result in resultSet) {
                    // Rows missing a required field are skipped. If two rows share a backendId,
                    // the later one overwrites the earlier in the map.
                    val backendId: String = result.getString("backendId")
                        ?: continue
                    val localId: String = result.getString("localId")
                        ?: continue
                    val json: ObjectNode = get("json", ObjectNode::class.java, result)
                        ?: continue
                    val timestamp: String = result.getString("timestamp")
                        ?: continue
                    val parentId: String? = result.getString("parentId")
                    val serverTimestamp: String? = result.getString("serverTimestamp")
                    val serverJson: ObjectNode? = get("serverJson", ObjectNode::class.java, result)
                    val state: SyncObject.State = SyncObject.State.fromValue(
                        result.getString("state")
                    )

                    resultObjects[backendId] = SyncObject(
                        backendId,
                        localId,
                        parentId,
                        json,
                        timestamp,
                        serverJson,
                        serverTimestamp,
                        state
                    )
                }
            }
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return resultObjects
    }

    override fun getTimestamp(key: String): String? = getString(key)

    override fun getUnsyncedMediaIds(type: SyncMedia.Type): List<String> {
        val collection = database.defaultCollection
            ?: return emptyList()

        // Media rows are told apart by their type value. Any state other than SYNCED, missing
        // state included, counts as unsynced.
        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type")
                    .equalTo(Expression.string(type.rawValue))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncMedia.State.SYNCED.rawValue))
                    )
            )

        val results = mutableListOf<String>()
        try {
            query.execute().use { resultSet ->
                for (result in resultSet) {
                    val localId = result.getString("localId")
                        ?: continue

                    results.add(localId)
                }
            }
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return results
    }

    override fun hasBackendId(backendId: String): Boolean {
        val collection = database.defaultCollection
            ?: return false

        val query = select("backendId").from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data"))
                    .and(Expression.property("backendId").equalTo(Expression.string(backendId)))
                    .and(
                        Expression.property("state")
                            .notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
            )

        try {
            // Only existence matters here, so the first row is enough.
            query.execute().use { resultSet ->
                return resultSet.iterator().hasNext()
            }
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return false
    }

    /**
     * Every exception from the batch, not only CouchbaseLiteException, is printed and swallowed,
     * so callers cannot tell that the unit of work failed.
     */
    override fun inBatch(runnable: UnitOfWork<*>) {
        try {
            database.inBatch(runnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Image rows are all read into memory before anything is written, so the batch never writes to
     * the collection while its result set is still open. Rows lacking backendId, parentId or
     * dataUri are left out of the migration.
     */
    internal fun migrateOfflineImagesToBlobs(imagesKey: String): Boolean {
        val collection = database.defaultCollection
            ?: return false

        val query = select("backendId", "parentId", "dataUri")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data_image"))
            )

        val newStore = mutableListOf<Triple<String, String, String>>()

        try {
            query.execute().use { resultSet ->
                val results = resultSet.allResults()
                for (result in results) {
                    val backendId = result.getString("backendId")
                    val parentId = result.getString("parentId")
                    val dataUri = result.getString("dataUri")

                    if (backendId != null && parentId != null && dataUri != null) {
                        newStore.add(Triple(backendId, parentId, dataUri))
                    }
                }
            }

            // With nothing to migrate this counts as success, and the cleanup step is skipped.
            if (newStore.isEmpty()) return true

            inBatch {
                saveDataUrlsAsBlobs(newStore, imagesKey)
            }

            // This runs only after the batch call returns. inBatch reports its own failures
            // instead of throwing, so cleanup runs even when the batch failed.
            cleanupMigratedOfflineImages()

            return true
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return false
    }

    override fun putInt(key: String, value: Int): Boolean {
        // All settings share one "settings" document, which is created on first write. The result
        // is false only when it can neither be read nor created.
        var document = getMutableDocument("settings")
        if (document == null) {
            document = createDocument(
                "settings",
                "settings",
                false
            )
        }

        if (document != null) {
            document.setInt(key, value)
            return save(document)
        }

        return false
    }

    override fun putString(key: String, value: String?): Boolean {
        var document = getMutableDocument("settings")
        if (document == null) {
            document = createDocument(
                "settings",
                "settings",
                false
            )
        }

        if (document != null) {
            // A null value removes the key, so a later read finds it unset rather than empty.
            if (value != null) {
                document.setString(key, value)
            } else {
                document.remove(key)
            }
            return save(document)
        }

        return false
    }

    override fun putTimestamp(key: String, timestamp: String?): Boolean {
        var document = getMutableDocument("settings")
        if (document == null) {
            document = createDocument("settings", "settings", false)
        }

        if (document != null) {
            // Timestamps are kept as strings in the same settings document as other values. Null
            // clears the key.
            if (timestamp != null) {
                document.setString(key, timestamp)
            } else {
                document.remove(key)
            }
            return save(document)
        }

        return false
    }

    override fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult> {
        val collection = database.defaultCollection
            ?: return emptyList()

        // A set is used so that a property selected in several typed lists, or "localId" itself,
        // is selected only once.
        val properties = mutableSetOf<String>()
        properties.add("localId")
        if (query?.selectedStringProperties != null) {
            properties.addAll(query.selectedStringProperties)
        }
        if (query?.selectedDoubleProperties != null) {
            properties.addAll(query.selectedDoubleProperties)
        }
        if (query?.selectedIntegerProperties != null) {
            properties.addAll(query.selectedIntegerProperties)
        }
        if (query?.selectedLongProperties != null) {
            properties.addAll(query.selectedLongProperties)
        }

        val whereExpression = createWhereExpression(query)

        var couchbaseQuery = if (query != null) {
            val ordering = if (query.orderingProperty != null) {
                (if (query.isOrderingLowercase) {
                    Ordering.expression(Function.lower(Expression.property(query.orderingProperty)))
                } else {
                    Ordering.property(query.orderingProperty)
                }).let {
                    if (query.isOrderingDescending) it.descending() else it.ascending()
                }
            } else {
                // Without an ordering property, the newest objects by
                // json.meta.timestamp.lastModifiedAt come first.
                Ordering.property("json.meta.timestamp.lastModifiedAt").descending()
            }

            val selectQuery = select(properties)
                .from(DataSource.collection(collection))
                .where(whereExpression)
                .orderBy(ordering)

            // -1 means "not set" for both count and startIndex. If only the offset is given, the
            // limit becomes Int.MAX_VALUE, so startIndex 20 with count -1 means "skip 20, return
            // the rest".
            if (query.count != -1 || query.startIndex != -1) {
                val count = if (query.count != -1) query.count else Int.MAX_VALUE
                val offset = if (query.startIndex != -1) query.startIndex else 0

                selectQuery.limit(Expression.intValue(count), Expression.intValue(offset))
            } else {
                selectQuery
            }
        } else {
            select(properties)
                .from(DataSource.collection(collection))
                .where(whereExpression)
                .orderBy(Ordering.property("json.meta.timestamp.lastModifiedAt").descending())
        }

        val result = mutableListOf<SyncEngineObjectStoreQueryResult>()
        try {
            couchbaseQuery.execute().use { resultSet ->
                for (queryResult in resultSet) {
                    val builder = SyncEngineObjectStoreQueryResult.builder()

                    val localId = queryResult.getString("localId")
                    if (localId != null) {
                        builder.stringProperty("localId", localId)
                    }

                    if (query != null) {
                        for (property in properties) {
                            if (property == "localId") continue

                            if (query.selectedStringProperties != null && query.selectedStringProperties.contains(
                                    property
                                )
                            ) {
                                val value = queryResult.getString(property)
                                if (value != null) {
                                    builder.stringProperty(property, value)
                                } else {
                                    // A selected string property that holds an object instead of a
                                    // string is returned as its JSON text.
                                    val dictionary = queryResult.getDictionary(property)
                                    if (dictionary != null) {
                                        builder.stringProperty(property, dictionary.toJSON())
                                    }
                                }
                            }

                            // These checks are independent, so a property listed under several
                            // types is added to the builder once per type.
                            if (query.selectedDoubleProperties != null && query.selectedDoubleProperties.contains(
                                    property
                                )
                            ) {
                                builder.doubleProperty(
                                    property,
                                    queryResult.getDouble(property)
                                )
                            }

                            if (query.selectedIntegerProperties != null && query.selectedIntegerProperties.contains(
                                    property
                                )
                            ) {
                                builder.integerProperty(
                                    property,
                                    queryResult.getInt(property)
                                )
                            }

                            if (query.selectedLongProperties != null && query.selectedLongProperties.contains(
                                    property
                                )
                            ) {
                                builder.longProperty(
                                    property,
                                    queryResult.getLong(property)
                                )
                            }
                        }

                        result.add(builder.build())
                    }
                }
            }
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return result
    }

    /**
     * The caller's filter, ordering and paging are kept, but only localId is selected.
     */
    override fun queryLocalIds(query: SyncEngineObjectStoreQuery?): IdListResponse {
        val localIdQuery = (query
            ?: SyncEngineObjectStoreQuery.builder().build())
            .newBuilder()
            .selectedDoubleProperties(null)
            .selectedIntegerProperties(null)
            .selectedLongProperties(null)
            .selectedStringProperties(CollectionUtils.wrapInSet("localId"))
            .build()

        val queryResult = query(localIdQuery)

        val elements: MutableList<String> = ArrayList()

        for (result in queryResult) {
            val localId = result.getString("localId")
                ?: continue

            elements.add(localId)
        }

        val count = elements.size
        val offset: Int = if (localIdQuery.startIndex != -1) localIdQuery.startIndex else 0

        // The extra count query runs only when the result is paged. For an unpaged query the page
        // is already the full set, so its size is the total.
        val fullCount: Int = if (localIdQuery.count != -1 || offset != 0) {
            val collection = database.defaultCollection

            if (collection != null) {
                try {
                    // This counts every match of the same where clause and ignores count and
                    // offset, so with 95 matches and count 10, fullCount is 95 while count is 10.
                    QueryBuilder.select(
                        SelectResult.expression(
                            Function.count(
                                Expression.string("*")
                            )
                        )
                    )
                        .from(DataSource.collection(collection))
                        .where(createWhereExpression(localIdQuery))
                        .orderBy(Ordering.property("updatedAt"))
                        .execute().use { resultSet -> resultSet.iterator().next().getInt(0) }
                } catch (ex: CouchbaseLiteException) {
                    ex.printStackTrace()
                    // If the count query fails, the size of the returned page stands in for the
                    // total.
                    count
                }
            } else {
                count
            }
        } else {
            count
        }

        return IdListResponse.Simple(
            elements,
            offset,
            count,
            fullCount
        )
    }

    /**
     * Local deletions and updates are kept in separate key/timestamp caches, one key each.
     */
    override fun recentlyLocalDeletedIds(): List<String> =
        keyTimestampCacheIds("kt_cache_local_deleted_ids")

    override fun recentlyUpdatedIds(): List<String> =
        keyTimestampCacheIds("kt_cache")

    override fun removeObjectsFromQueue(key: String, tag: SyncEngineQueueStore.Tag): Boolean {
        // If there is no queue document, nothing needs to be removed, and this counts as success.
        val document = getMutableDocument(DOCUMENT_ID_FIFO_QUEUE)
        if (document != null) {
            if (!document.contains(DOCUMENT_ID_FIFO_QUEUE)) {
                // Start from empty document data when the queue entry is missing
                document.setData(HashMap<String, Any>())
            }

            // The queue is stored as a serialized string under the same key as the document id.
            val queue = loadFromString(DOCUMENT_ID_FIFO_QUEUE, FifoQueue::class.java, document)
            if (queue != null) {
                val objects = queue.objects
                val iterator: MutableIterator<FifoQueueObject> = objects.iterator()
                while (iterator.hasNext()) {
                    val queueObject = iterator.next()
                    // A queue entry is removed only if both the key and the tag match, and the tag
                    // must be the same instance. Entries with the same key but another tag stay
                    // queued.
                    if (queueObject.key == key && queueObject.tag === tag) iterator.remove()
                }

                // The filtered list is written back as a new FifoQueue, replacing the stored
                // string.
                return saveAsString(DOCUMENT_ID_FIFO_QUEUE, FifoQueue(objects), document)
            } else {
                return true
            }
        }

        return true
    }

    companion object {
        private const val DOCUMENT_ID_FIFO_QUEUE = "fifo_queue"
    }
}
