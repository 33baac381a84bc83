package com.zendelix.sdk.api.sync.store

import android.net.Uri
import androidx.core.util.Pair
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.Expression
import com.couchbase.lite.MaintenanceType
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import java.io.File

internal class CouchbaseStore : SyncEngineStore {

    private lateinit var database: Database

    public override fun addUpdatedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache("kt_cache", ids)
    }

    public override fun clearQueue(): Boolean {
        return delete("fifo_queue")
    }

    public override fun clearSettings(): Boolean {
        return delete("settings")
    }

    public override fun compactDb() {
        // Without a default collection, nothing is deleted and no compaction runs.
        val collection = database.defaultCollection ?: return
        // A failure while running the query is caught inside, so compaction still runs. Only an
        // error from this outer block returns before compaction.
        try {
            // Delete documents marked as deleted whose expiration is missing or has passed
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string("sync_data")).and(
                        Expression.property("state").equalTo(Expression.string(SyncObject.State.DELETED.rawValue))
                    )
                )
                .also { query ->
                    try {
                        query.execute().use { resultSet ->
                            for (result in resultSet) {
                                val localId = result.getString("localId") ?: continue
                                val expirationDate = collection.getDocumentExpiration(localId)
                                // A DELETED document with no expiration is removed right away. One
                                // with a future expiration is kept until a later run.
                                if (expirationDate == null || expirationDate.time < System.currentTimeMillis()) {
                                    delete(localId)
                                }
                            }
                        }
                    } catch (e: CouchbaseLiteException) {
                        e.printStackTrace()
                    }
                }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return
        }

        // Compact storage
        try {
            database.performMaintenance(MaintenanceType.COMPACT)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    public override fun deleteBlob(id: String, key: String): Boolean {
        return delete(createBlobId(id, key))
    }

    public override fun deleteMedia(localId: String, parentId: String?): Boolean {
        val collection = database.defaultCollection ?: return false

        // Restricting to media types keeps an object or blob document with the same localId from
        // matching.
        var expression =
            Expression.property("localId").equalTo(Expression.string(localId)).and(
                Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
            )
        // Without a parentId, the match uses localId and media type only, whatever the parent.
        expression = if (parentId == null) {
            expression
        } else {
            expression.and(Expression.property("parentId").equalTo(Expression.string(parentId)))
        }

        val query = select("localId", "dataUri")
            .from(DataSource.collection(collection))
            .where(expression)

        // Only the first matching media document is handled, even if several share this localId.
        return try {
            query.execute().use { resultSet ->
                val firstResult = resultSet.firstOrNull() ?: return false
                val localIdFromSelect = firstResult.getString("localId") ?: return false
                val dataUriFromSelect = firstResult.getString("dataUri")

                // 1. delete document from database
                val document = getDocument(localIdFromSelect)
                // The document is deleted before its file. If that fails, false is returned and
                // the file is left in place.
                if (document == null || !delete(document)) return false

                // 2. delete file from filesystem
                val path = dataUriFromSelect?.let { Uri.parse(it) }?.path
                // The result is true when there is no path or the file is already gone. Otherwise
                // it is the result of the file deletion.
                if (path != null) {
                    val file = File(path)
                    if (file.exists()) {
                        file.delete()
                    } else {
                        true
                    }
                } else {
                    true
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            false
        }
    }

    public override fun deleteMediaByParentId(parentId: String, onlySyncedState: Boolean): Boolean {
        val collection = database.defaultCollection ?: return false

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                if (onlySyncedState) {
                    // With onlySyncedState, media in any other state under this parent is kept.
                    Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues())).and(
                        Expression.property("parentId").equalTo(Expression.string(parentId))
                    ).and(
                        Expression.property("state").equalTo(Expression.string(SyncMedia.State.SYNCED.rawValue))
                    )
                } else {
                    Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues())).and(
                        Expression.property("parentId").equalTo(Expression.string(parentId))
                    )
                }
            )

        return try {
            query.execute().use { resultSet ->
                // Every document is deleted; the result tells whether all deletions succeeded
                var success = true
                for (result in resultSet) {
                    val localIdFromSelect = result.getString("localId") ?: continue
                    // The delete call comes first so that the && does not short-circuit: after one
                    // failure, the remaining documents are still deleted and success stays false.
                    success = delete(documentId = localIdFromSelect) && success
                }
                success
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            false
        }
    }

    public override fun deleteObjectsAndRelatedMediaByBackendIds(backendIds: List<String>): Boolean {
        return deleteObjectsAndRelatedMedia("backendId", backendIds)
    }

    public override fun deleteObjectsAndRelatedMediaByLocalIds(localIds: List<String>): Boolean {
        return deleteObjectsAndRelatedMedia("localId", localIds)
    }

    public override fun deleteUnusedMediaAndBlobs() {
        val collection = database.defaultCollection ?: return

        val localAndBackendIds = mutableSetOf<String>()
        select("localId", "backendId")
            .from(DataSource.collection(collection))
            .where(Expression.property("type").equalTo(Expression.string("sync_data")))
            .also { query ->
                try {
                    query.execute().use { resultSet ->
                        for (result in resultSet) {
                            result.getString("localId")?.let { localAndBackendIds.add(it) }
                            result.getString("backendId")?.let { localAndBackendIds.add(it) }
                        }
                    }
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
            }

        // Blob documents also carry a parentId, so they are checked for orphans together with
        // every media type.
        val possibleChildTypes = SyncMedia.Type.allRawValues().toMutableSet()
        possibleChildTypes.add("sync_data_blob")

        var expression = Expression.property("type").`in`(*asStringExpressionsArray(possibleChildTypes))
        // If no sync_data ids were found, including when the query above failed, this filter is
        // skipped and every media and blob document counts as unused and is deleted.
        if (localAndBackendIds.isNotEmpty()) {
            expression = expression.and(
                Expression.not(
                    Expression.property("parentId").`in`(
                        *(
                            asStringExpressionsArray(localAndBackendIds)
                            )
                    )
                )
            )
        }

        // Results are grouped by parentId, but only the grouped values are used below. A null
        // parentId is a valid key.
        val idToPathMap = mutableMapOf<String?, MutableList<Pair<String?, String?>>>()
        select("localId", "parentId", "dataUri")
            .from(DataSource.collection(collection))
            .where(expression)
            .also { query ->
                try {
                    query.execute().use { resultSet ->
                        for (result in resultSet) {
                            val localId = result.getString("localId") ?: continue
                            val parentId = result.getString("parentId")
                            val dataUri = result.getString("dataUri")

                            val list = idToPathMap.getOrPut(parentId) { mutableListOf() }
                            list.add(Pair.create(localId, dataUri))
                        }
                    }
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
            }

        // Each file is removed before its document, and a failed file deletion is ignored, so the
        // document is deleted anyway.
        inBatch {
            idToPathMap.values.forEach { paths ->
                paths.forEach { pair ->
                    val path = pair.second?.let { Uri.parse(it) }?.path
                    if (path != null) {
                        File(path).delete()
                    }

                    pair.first?.let { getDocument(it) }?.let { delete(it) }
                }
            }
        }
    }

    public override fun getBackendIds(): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        val backendIds = mutableListOf<String>()
        // Objects in the DELETED state are left out, and rows without a backendId are skipped. A
        // failed query returns the ids read so far, or an empty list.
        select("backendId")
            .from(DataSource.collection(collection))
            .where(Expression.property("type").equalTo(Expression.string("sync_data"))
                .and(
                    Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                )
            )
            .also { query ->
                try {
                    query.execute().use { resultSet ->
                        for (result in resultSet) {
                            result.getString("backendId")?.let { backendIds.add(it) }
                        }
                    }
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
            }

        return backendIds
    }

    public override fun getBackendLocalIdMapping(backendIds: Collection<String>): Map<String, String> {
        val collection = database.defaultCollection ?: return mapOf()
        // An empty input returns early, so the IN clause below is never built with no values.
        if (backendIds.isEmpty()) return mapOf()

        val mapping = mutableMapOf<String, String>()
        select("backendId", "localId")
            .from(DataSource.collection(collection))
            .where(Expression.property("type").equalTo(Expression.string("sync_data"))
                .and(
                    Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                )
                .and(
                    Expression.property("backendId").`in`(
                        *asStringExpressionsArray(backendIds.toList())
                    )
                )
            )
            .also { query ->
                try {
                    query.execute().use { resultSet ->
                        for (result in resultSet) {
                            val localId = result.getString("localId") ?: continue
                            val backendId = result.getString("backendId") ?: continue
                            // If the same backendId occurs in several rows, the last row read
                            // wins.
                            mapping[backendId] = localId
                        }
                    }
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
            }

        return mapping
    }

    public override fun getBlob(id: String, key: String): SyncBlob? {
        val document = getDocument(createBlobId(id, key)) ?: return null
        // Metadata is optional, but a missing dataUri or timestamp makes the blob count as absent.
        val metadata = get("metadata", ObjectNode::class.java, document)
        val dataUri = document.getString("dataUri") ?: return null
        val timestamp = document.getString("timestamp") ?: return null
        return SyncBlob(
            id = id,
            key = key,
            metadata = metadata,
            dataUri = dataUri,
            timestamp = timestamp
        )
    }

    public override fun getBlobIdsForKey(key: String): List<String> {
        val collection = database.defaultCollection ?: return emptyList()
        val expression = Expression.property("type").equalTo(Expression.string("sync_data_blob"))
            .and(Expression.property("key").equalTo(Expression.string(key)))
        val results = select("localId")
            .from(DataSource.collection(collection))
            .where(expression)
        val ids = mutableListOf<String>()

        try {
            results.execute().use { resultSet ->
                for (result in resultSet.allResults()) {
                    // This reverses createBlobId: with key "track", the localId "abc_track" yields
                    // "abc". Every occurrence of "_track" in the id is removed, not only the
                    // suffix.
                    result.getString("localId")?.replace("_$key", "")?.let { ids += it }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return emptyList()
        }

        return ids
    }

    companion object {

        private fun createBlobId(id: String, key: String): String {
            // Blob documents use "<id>_<key>" as their document id. For example, id "abc" and key
            // "track" give "abc_track".
            return "${id}_$key"
        }
    }
}
