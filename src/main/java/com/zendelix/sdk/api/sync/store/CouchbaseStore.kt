package com.zendelix.sdk.api.sync.store

import android.content.Context
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Expression
import com.couchbase.lite.LogDomain
import com.couchbase.lite.LogLevel
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.io.File

class CouchbaseStore(context: Context, name: String) : SyncEngineStore {

    /**
     * The application context outlives any Activity that might have been passed in.
     */
    private val context = context.applicationContext
    private val objectMapper: ObjectMapper

    private lateinit var database: Database

    private var softDeletionDisabled: Boolean = false

    private var mediaDir: File? = null

    init {
        // Use internal storage directories when no external files directory is available
        if (context.getExternalFilesDir("CouchbaseLiteTemp") == null) {
            CouchbaseLite.init(this.context, false, context.filesDir, context.cacheDir)
        } else {
            CouchbaseLite.init(this.context)
        }

        objectMapper = ObjectMappers.getSharedMapper()
        createDatabase(name)
    }

    companion object {

        private const val DIRECTORY_LOCAL_MEDIA = "local_media"

        private const val SETTINGS_ID = "settings"
        private const val FIFO_QUEUE_ID = "fifo_queue"

        private const val KT_CACHE_UPDATED_IDS_ID = "kt_cache"
        private const val KT_CACHE_LOCAL_DELETED_IDS_ID = "kt_cache_local_deleted_ids"

        private const val KV_CACHE_ID = "kv_cache"

        /**
         * For example, id "abc" and key "cover" give "abc_cover".
         */
        private fun createBlobId(id: String, key: String): String {
            return "${id}_$key"
        }
    }

    private fun addBlobForMigratedOfflineImage(
        id: String,
        key: String,
        parentId: String,
        metadata: ObjectNode,
        dataUri: String
    ): Boolean {
        val dataId = createBlobId(id, key)

        // Recreate is true, so an earlier blob with the same derived id is purged and replaced.
        val document = createDocument(dataId, "sync_data_blob", true) ?: return false

        document.setString("localId", dataId)
        document.setString("backendId", dataId)
        document.setString("parentId", parentId)
        document.setString("key", key)
        set("metadata", metadata, document)
        document.setString("dataUri", dataUri)
        document.setString("timestamp", TimestampUtils.iso8601Timestamp())
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * Update a timestamp cache.
     */
    private fun addIdToKeyTimestampCache(documentKey: String, id: String): Boolean {
        return addIdsToKeyTimestampCache(documentKey, CollectionUtils.wrap(id))
    }

    /**
     * Update a timestamp cache/blacklist.
     */
    private fun addIdsToKeyTimestampCache(documentKey: String, ids: List<String>): Boolean {
        // The existing cache document is reused, so earlier ids keep their timestamps and a
        // repeated id is overwritten with the current time.
        var document = getMutableDocument(documentKey)
        if (document == null) {
            // Cache documents use their own key as both id and type.
            document = createDocument(documentKey, documentKey, false) ?: return false
        }

        for (id in ids) {
            document.setLong(id, System.currentTimeMillis())
        }

        // An empty id list still saves the document, creating it if absent.
        return save(document)
    }

    private fun asDoubleExpressionsArray(items: Set<Double>): Array<Expression> {
        return asDoubleExpressionsArray(items.toList())
    }

    private fun asIntegerExpressionsArray(items: Set<Int>): Array<Expression> {
        return asIntegerExpressionsArray(items.toList())
    }

    private fun asLongExpressionsArray(items: Set<Long>): Array<Expression> {
        return asLongExpressionsArray(items.toList())
    }

    private fun asStringExpressionsArray(items: Set<String>): Array<Expression> {
        return asStringExpressionsArray(items.toList())
    }

    private fun cleanupMigratedOfflineImages() {
        val collection = database.defaultCollection ?: return

        val expression = Expression
            .property("type")
            .equalTo(Expression.string("sync_data_image"))

        val query = QueryBuilder
            .select(SelectResult.expression(Meta.id))
            .from(DataSource.collection(collection))
            .where(expression)

        try {
            val result = query.execute()
            // Rows are copied into a list so they stay readable after the result set is closed.
            val resultArray = result.use { it.allResults() }

            // All deletions run in one batch; a query failure is only printed and nothing is
            // deleted.
            inBatch {
                for (r in resultArray) {
                    val id = r.getString(0) ?: continue
                    delete(id)
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    private fun createDatabase(name: String) {
        val config = DatabaseConfiguration()

        database = Database(name, config)

        val mediaDir = File(context.filesDir, DIRECTORY_LOCAL_MEDIA)
        mediaDir.mkdirs()
        this.mediaDir = mediaDir

        val logDomains = LogDomain.ALL_DOMAINS

        val consoleLogger = Database.log.console

        consoleLogger.domains = logDomains
        // Console logging is switched off for every domain.
        consoleLogger.level = LogLevel.NONE
    }

    /**
     * Returns null when a document with this id exists and recreate is false; otherwise returns an
     * unsaved document that carries only "type", which the caller must save.
     */
    private fun createDocument(id: String, type: String, recreate: Boolean): MutableDocument? {
        val originalDocument = getDocument(id)
        if (originalDocument != null) {
            // Let's recreate the document.
            if (!recreate) return null

            try {
                // Delete all revisions for this document and all fields.
                database.defaultCollection?.purge(originalDocument)
            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }
        }

        val newDocument = MutableDocument(id)
        newDocument.setString("type", type)

        return newDocument
    }

}
