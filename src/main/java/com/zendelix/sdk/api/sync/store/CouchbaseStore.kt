/*
 * Persists the sync engine's local state in one Couchbase Lite database: objects with their local,
 * server and snippet JSON, media and blob records whose bytes sit in files under a private
 * directory, and single documents for settings, a FIFO queue, a key-value cache and two
 * id-to-timestamp caches. Store methods build a query or fetch a document from the default
 * collection, map the rows to the SDK's model types, and mostly report failure as false, null or
 * an empty list after printing the exception. Objects move between NEW, UPDATED, SYNCED and
 * DELETED; soft deletion marks DELETED and sets an expiration date, and compactDb later purges
 * such documents for good. Media and blobs point to their parent object through parentId, which
 * may hold either the parent's localId or its backendId, so deleting, re-pointing and cleaning up
 * children match on both. createWhereExpression turns a SyncEngineObjectStoreQuery into a single
 * AND-chained filter that query and queryLocalIds share.
 */
package com.zendelix.sdk.api.sync.store

import android.content.Context
import android.net.Uri
import androidx.core.util.Pair
import com.couchbase.lite.ArrayExpression
import com.couchbase.lite.ArrayFunction
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.Expression.property
import com.couchbase.lite.Expression.string
import com.couchbase.lite.Function
import com.couchbase.lite.LogDomain
import com.couchbase.lite.LogLevel
import com.couchbase.lite.MaintenanceType
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Ordering
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.Result
import com.couchbase.lite.Select
import com.couchbase.lite.SelectResult
import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueue
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * [SyncEngineStore] backed by Couchbase Lite.
 *
 * Contains:
 * - The conversion between [SyncEngineObjectStoreQuery]
 * and a conventional query
 *
 * Store backed by one Couchbase Lite database. Sync objects are documents whose "type" is
 * "sync_data", and media documents use a media type raw value as "type". Settings, the key-value
 * cache and the queue are each read as a single document fetched by its id.
 */
class CouchbaseStore(context: Context, name: String) : SyncEngineStore {

    /**
     * Holds the application context, which lives as long as the process, instead of the context
     * the caller passed; it supplies filesDir for the media directory.
     */
    private val context = context.applicationContext
    /**
     * The shared mapper does every JSON conversion here: ObjectNode to stored dictionary in set,
     * stored dictionary back to ObjectNode in both get overloads, and the queue's JSON string in
     * saveAsString and loadFromString.
     */
    private val objectMapper: ObjectMapper

    /**
     * Assigned once by createDatabase during init; every method reaches documents through its
     * defaultCollection, and those that find no collection return their empty or false result.
     */
    private lateinit var database: Database

    /**
     * When true, softDelete purges sync_data documents outright instead of marking them DELETED
     * with an expiration, which changes the behaviour of deleteObjectsAndRelatedMedia and of
     * trimToObjectCount with softDelete set.
     */
    var softDeletionDisabled = false

    /**
     * Directory that writeDataToFile writes media and blob bytes into; createDatabase creates it
     * under the app's internal files directory and stores it here.
     */
    private var mediaDir: File? = null

    /**
     * Couchbase Lite must be initialised before createDatabase opens the Database, so the library
     * setup comes first in this block.
     */
    init {
        // Use internal storage directories when no external files directory is available
        if (context.getExternalFilesDir("CouchbaseLiteTemp") == null) {
            // This overload passes a debug flag of false and hands Couchbase Lite the app's
            // internal files and cache directories to use as its root and scratch directories,
            // both of which exist even when external storage is not mounted.
            CouchbaseLite.init(this.context, false, context.filesDir, context.cacheDir)
        } else {
            CouchbaseLite.init(this.context)
        }

        objectMapper = ObjectMappers.getSharedMapper()
        // Opening the database last means every field the other methods rely on, database and
        // mediaDir, is set by the time the constructor returns.
        createDatabase(name)
    }

    companion object {

        /**
         * Name of the subdirectory of the internal files directory holding the files behind media
         * and blob dataUri values.
         */
        private const val DIRECTORY_LOCAL_MEDIA = "local_media"

        /**
         * Document id of the settings document; the same string is stored as its "type". putInt,
         * putString, putTimestamp, getInt, getString, getTimestamp and removeSetting all read or
         * write fields of this one document, so their keys share one namespace.
         */
        private const val SETTINGS_ID = "settings"
        /**
         * Used both as the queue document's id and as the name of the field inside it that holds
         * the whole queue as one JSON string.
         */
        private const val FIFO_QUEUE_ID = "fifo_queue"

        /**
         * Id of the key-timestamp cache of recently updated ids; each cached id is a field whose
         * value is the time in milliseconds it was added.
         */
        private const val KT_CACHE_UPDATED_IDS_ID = "kt_cache"
        /**
         * Id of the key-timestamp cache of locally deleted ids, laid out the same way as the
         * updated-ids cache.
         */
        private const val KT_CACHE_LOCAL_DELETED_IDS_ID = "kt_cache_local_deleted_ids"

        /**
         * Id of the key-value cache document, whose fields are the stored keys with string values
         * next to its "type" field.
         */
        private const val KV_CACHE_ID = "kv_cache"

        /**
         * Joins id and key with an underscore, so id "abc" with key "track" gives document id
         * "abc_track"; getBlobIdsForKey strips the "_key" suffix to recover the id.
         */
        private fun createBlobId(id: String, key: String): String {
            return "${id}_$key"
        }
    }

    /**
     * Builds a blob document like addBlob but keeps the given dataUri instead of copying bytes
     * into a new file, and stamps the current time as its timestamp; used only when migrating old
     * image documents.
     */
    private fun addBlobForMigratedOfflineImage(
        id: String,
        key: String,
        parentId: String,
        metadata: ObjectNode,
        dataUri: String
    ): Boolean {
        val dataId = createBlobId(id, key)

        // Recreate is true, so an existing document with this blob id is purged and replaced
        // rather than making the call fail.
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
        // Wraps the single id in a list so one code path writes the cache document.
        return addIdsToKeyTimestampCache(documentKey, CollectionUtils.wrap(id))
    }

    /**
     * Update a timestamp cache/blacklist.
     */
    private fun addIdsToKeyTimestampCache(documentKey: String, ids: List<String>): Boolean {
        // Each id becomes a field of the cache document whose value is the current time in
        // milliseconds; adding an id that is already present just refreshes its time. The document
        // is created on first use with its own id as its "type".
        var document = getMutableDocument(documentKey)
        if (document == null) {
            // createDocument only returns null here if another caller created the document between
            // the read above and this call, since recreate is false.
            document = createDocument(documentKey, documentKey, false) ?: return false
        }

        for (id in ids) {
            // Every id in one call gets a fresh currentTimeMillis read, so ids from the same call
            // may differ by a millisecond or so.
            document.setLong(id, System.currentTimeMillis())
        }

        // Nothing is written until this save; a failed save leaves the previously stored cache as
        // it was.
        return save(document)
    }

    /**
     * Set overloads copy the set into a list in its iteration order and delegate to the List
     * versions at the end of the class.
     */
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

    /**
     * Extension forms of the same conversions, used inside createWhereExpression so a value
     * collection can be spread straight into an IN expression.
     */
    private fun Collection<Double>.asDoubleExpressionsArray() = asDoubleExpressionsArray(toList())

    private fun Collection<Int>.asIntegerExpressionsArray() = asIntegerExpressionsArray(toList())

    private fun Collection<Long>.asLongExpressionsArray() = asLongExpressionsArray(toList())

    private fun Collection<String>.asStringExpressionsArray() = asStringExpressionsArray(toList())

    /**
     * Purges every document of type "sync_data_image", including any the migration skipped because
     * a field was missing, after migrateOfflineImagesToBlobs has copied their data into blob
     * documents.
     */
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
            // All rows are read into memory and the result set is closed before any document is
            // purged, so the deletions do not run while the result set is still open.
            val resultArray = result.use { it.allResults() }

            // Purging inside one batch groups the deletions into a single database transaction.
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

    /**
     * Opens or creates the named database with a default configuration, makes sure the media
     * directory exists, and turns off console logging.
     */
    private fun createDatabase(name: String) {
        val config = DatabaseConfiguration()

        database = Database(name, config)

        val mediaDir = File(context.filesDir, DIRECTORY_LOCAL_MEDIA)
        // mkdirs does nothing when the directory already exists, so reopening the store keeps
        // earlier files.
        mediaDir.mkdirs()
        this.mediaDir = mediaDir

        val logDomains = LogDomain.ALL_DOMAINS

        val consoleLogger = Database.log.console

        consoleLogger.domains = logDomains
        // LogLevel.NONE across all domains silences Couchbase Lite's console output entirely.
        consoleLogger.level = LogLevel.NONE
    }

    /**
     * Returns an unsaved document containing only "type". If a document with this id exists,
     * recreate false makes the call return null, while recreate true purges the old document with
     * all its revisions first, so none of its fields carry over. The purge takes effect
     * immediately, before the caller saves the new document.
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

        // The new document is only in memory; callers must fill it and call save before it exists
        // in the database.
        val newDocument = MutableDocument(id)
        newDocument.setString("type", type)

        return newDocument
    }

    /**
     * Each (backendId, parentId, dataUri) becomes a blob under the given key.
     */
    private fun saveDataUrlsAsBlobs(dataUrls: List<Triple<String, String, String>>, key: String) {
        // Each triple becomes a blob whose id is backendId joined with the key; parentId and
        // dataUri carry over and metadata is an empty object node.
        for ((backendId, parentId, dataUri) in dataUrls) {
            addBlobForMigratedOfflineImage(backendId, key, parentId, objectMapper.createObjectNode(), dataUri)
        }
    }

    /**
     * Starts from "type is sync_data" and, unless deleted objects are allowed, "state is not
     * DELETED", then ANDs on one condition per entry of each populated property map of the query.
     * Bounding boxes form one OR group and regex entries another; every other kind of condition
     * adds its own AND term. A null query yields just the base filter.
     */
    private fun createWhereExpression(rawQuery: SyncEngineObjectStoreQuery?): Expression {
        // Only return 'sync_data' documents

        var expression: Expression = Expression.property("type").equalTo(Expression.string("sync_data"))

        // A null query behaves like one with allowDeletedObjects false, so soft-deleted objects
        // stay hidden by default.
        if (rawQuery == null || !rawQuery.allowDeletedObjects) {
            expression = expression.and(
                Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
            )
        }

        // With no query there are no further conditions to add.
        if (rawQuery == null) {
            return expression
        }

        // Bounding box conditions are OR-ed together and then AND-ed with the rest
        if (rawQuery.containedInBoundingBoxProperties != null || rawQuery.intersectBoundingBoxProperties != null) {
            // Each bounding-box entry yields one condition; the conditions are OR-ed so an object
            // matching any box passes, and the group as a whole is then AND-ed with the rest.
            var boundingBoxExpression: Expression? = null

            rawQuery.containedInBoundingBoxProperties?.forEach { (property, boundingBox) ->
                val boundingBoxSouthWest = boundingBox.southWest
                val boundingBoxNorthEast = boundingBox.northEast

                // The property is read as a point stored as [longitude, latitude]. For point
                // [13.4, 52.5] and a box from south-west (13, 52) to north-east (14, 53), 13 ≤
                // 13.4 ≤ 14 and 52 ≤ 52.5 ≤ 53, so the object matches.
                val containExpression = Expression.property("$property[0]")
                    .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.longitude))
                    .and(
                        Expression.property("$property[0]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.longitude))
                    )
                    .and(
                        Expression.property("$property[1]")
                            .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.latitude))
                    )
                    .and(
                        Expression.property("$property[1]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.latitude))
                    )

                // The first box starts the group; later boxes are OR-ed onto it.
                boundingBoxExpression = boundingBoxExpression?.or(containExpression) ?: containExpression
            }

            rawQuery.intersectBoundingBoxProperties?.forEach { (property, boundingBox) ->
                val boundingBoxSouthWest = boundingBox.southWest
                val boundingBoxNorthEast = boundingBox.northEast

                // The property is read as a box whose first element is its south-west corner and
                // second its north-east corner, each [longitude, latitude]; two boxes overlap when
                // each starts before the other ends on both axes. Stored [[10, 50], [12, 52]]
                // against a query box from (11, 51) to (13, 53): 10 ≤ 13, 12 ≥ 11, 50 ≤ 53 and 52
                // ≥ 51, so it matches.
                val intersectExpression = Expression.property("$property[0][0]")
                    .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.longitude))
                    .and(
                        Expression.property("$property[1][0]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.longitude))
                    )
                    .and(
                        Expression.property("$property[0][1]")
                            .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.latitude))
                    )
                    .and(
                        Expression.property("$property[1][1]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.latitude))
                    )

                boundingBoxExpression = boundingBoxExpression?.or(intersectExpression) ?: intersectExpression
            }

            // The bounding-box group is added only when at least one box was given; empty maps
            // leave the expression unchanged.
            boundingBoxExpression?.let { expression = expression.and(it) }
        }

        // Regex conditions are OR-ed together and then AND-ed with the rest
        val regexProperties = rawQuery.regexProperties
        // Each regex entry is a property name mapped to a pair of an optional nested field name
        // and a pattern. The property value is lowercased before matching but the pattern is used
        // as given, so a pattern with upper-case letters can miss values that differ only in case.
        if (regexProperties?.isEmpty() == false) {
            var regexExpression: Expression? = null
            regexProperties.forEach { (property, pattern) ->
                val regexPropertyExpression = if (pattern.first == null) {
                    Function.lower(Expression.property(property))
                        .regex(Expression.string(pattern.second))
                } else {
                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(property))
                        .satisfies(
                            Function.lower(ArrayExpression.variable("OBJECT.${pattern.first}"))
                                .regex(Expression.string(pattern.second))
                        )
                }

                regexExpression = regexExpression?.or(regexPropertyExpression) ?: regexPropertyExpression
            }

            // Like the bounding boxes, regex entries are OR-ed together so matching any one
            // pattern is enough.
            regexExpression?.let { expression = expression.and(it) }
        }

        val equalStringProperties = rawQuery.equalStringProperties
        if (equalStringProperties?.isNotEmpty() == true) {
            // Each equality is AND-ed on, so all listed string properties must match at once; a
            // missing property never equals a string.
            equalStringProperties.forEach { (property, string) -> expression = expression.and(Expression.property(property).equalTo(Expression.string(string))) }
        }

        val equalDoubleProperties = rawQuery.equalDoubleProperties
        if (equalDoubleProperties?.isNotEmpty() == true) {
            equalDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).equalTo(Expression.doubleValue(double)))
            }
        }

        val equalIntegerProperties = rawQuery.equalIntegerProperties
        if (equalIntegerProperties?.isNotEmpty() == true) {
            equalIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).equalTo(Expression.intValue(integer)))
            }
        }

        val equalLongProperties = rawQuery.equalLongProperties
        if (equalLongProperties?.isNotEmpty() == true) {
            equalLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).equalTo(Expression.longValue(long)))
            }
        }

        val trueBooleanProperties = rawQuery.trueBooleanProperties
        if (trueBooleanProperties?.isNotEmpty() == true) {
            // Requires the stored value to be the boolean true; a missing property or one holding
            // another type does not match.
            rawQuery.trueBooleanProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).equalTo(Expression.booleanValue(true)))
            }
        }

        val nullOrMissingProperties = rawQuery.nullOrMissingProperties
        if (nullOrMissingProperties?.isNotEmpty() == true) {
            // isNotValued matches both a stored null and a property absent from the document.
            rawQuery.nullOrMissingProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).isNotValued())
            }
        }

        // Not equal

        val notEqualStringProperties = rawQuery.notEqualStringProperties
        if (notEqualStringProperties?.isNotEmpty() == true) {
            // Not-equal comparisons do not match documents where the property is missing, since
            // comparing a missing value yields no true result.
            notEqualStringProperties.forEach { (property, string) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.string(string)))
            }
        }

        val notEqualDoubleProperties = rawQuery.notEqualDoubleProperties
        if (notEqualDoubleProperties?.isNotEmpty() == true) {
            notEqualDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.doubleValue(double)))
            }
        }

        val notEqualIntegerProperties = rawQuery.notEqualIntegerProperties
        if (notEqualIntegerProperties?.isNotEmpty() == true) {
            notEqualIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.intValue(integer)))
            }
        }

        val notEqualLongProperties = rawQuery.notEqualLongProperties
        if (notEqualLongProperties?.isNotEmpty() == true) {
            notEqualLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.longValue(long)))
            }
        }

        val falseBooleanProperties = rawQuery.falseBooleanProperties
        if (falseBooleanProperties?.isNotEmpty() == true) {
            // Requires a stored false; unlike nullOrMissingProperties, a document without the
            // property does not match.
            rawQuery.falseBooleanProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).equalTo(Expression.booleanValue(false)))
            }
        }

        val notNullOrMissingProperties = rawQuery.notNullOrMissingProperties
        if (notNullOrMissingProperties?.isNotEmpty() == true) {
            // isValued matches only when the property exists and is not null.
            rawQuery.notNullOrMissingProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).isValued())
            }
        }

        // In and not in

        val anyOfStringProperties = rawQuery.anyOfStringProperties
        if (anyOfStringProperties?.isNotEmpty() == true) {
            // Each entry maps a property to a set of allowed values joined into an IN list; an
            // empty set adds no condition rather than excluding every document.
            anyOfStringProperties.forEach { (property, string) ->
                if (string.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*string.asStringExpressionsArray()))
                }
            }
        }

        val anyOfDoubleProperties = rawQuery.anyOfDoubleProperties
        if (anyOfDoubleProperties?.isNotEmpty() == true) {
            anyOfDoubleProperties.forEach { (property, double) ->
                if (double.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*double.asDoubleExpressionsArray()))
                }
            }
        }

        val anyOfIntegerProperties = rawQuery.anyOfIntegerProperties
        if (anyOfIntegerProperties?.isNotEmpty() == true) {
            anyOfIntegerProperties.forEach { (property, integer) ->
                if (integer.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*integer.asIntegerExpressionsArray()))
                }
            }
        }

        val anyOfLongProperties = rawQuery.anyOfLongProperties
        if (anyOfLongProperties?.isNotEmpty() == true) {
            anyOfLongProperties.forEach { (property, long) ->
                if (long.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*long.asLongExpressionsArray()))
                }
            }
        }

        val noneOfStringProperties = rawQuery.noneOfStringProperties
        if (noneOfStringProperties?.isNotEmpty() == true) {
            // NOT IN over the set: a value equal to any member excludes the document. Empty sets
            // are skipped just as in the any-of case.
            noneOfStringProperties.forEach { (property, string) ->
                if (string.isNotEmpty()) {
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*string.asStringExpressionsArray())
                            )
                        )
                }
            }
        }

        val noneOfDoubleProperties = rawQuery.noneOfDoubleProperties
        if (noneOfDoubleProperties?.isNotEmpty() == true) {
            noneOfDoubleProperties.forEach { (property, double) ->
                if (double.isNotEmpty()) {
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*double.asDoubleExpressionsArray())
                            )
                        )
                }
            }
        }

        val noneOfIntegerProperties = rawQuery.noneOfIntegerProperties
        if (noneOfIntegerProperties?.isNotEmpty() == true) {
            noneOfIntegerProperties.forEach { (property, integer) ->
                if (integer.isNotEmpty()) {
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*integer.asIntegerExpressionsArray())
                            )
                        )
                }
            }
        }

        val noneOfLongProperties = rawQuery.noneOfLongProperties
        if (noneOfLongProperties?.isNotEmpty() == true) {
            noneOfLongProperties.forEach { (property, long) ->
                if (long.isNotEmpty()) {
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*long.asLongExpressionsArray())
                            )
                        )
                }
            }
        }

        // Relational operators

        val greaterThanDoubleProperties = rawQuery.greaterThanDoubleProperties
        if (greaterThanDoubleProperties?.isNotEmpty() == true) {
            // Relational comparisons are strict; an equal value does not pass greaterThan or
            // lessThan.
            greaterThanDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).greaterThan(Expression.doubleValue(double)))
            }
        }

        val greaterThanIntegerProperties = rawQuery.greaterThanIntegerProperties
        if (greaterThanIntegerProperties?.isNotEmpty() == true) {
            greaterThanIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).greaterThan(Expression.intValue(integer)))
            }
        }

        val greaterThanLongProperties = rawQuery.greaterThanLongProperties
        if (greaterThanLongProperties?.isNotEmpty() == true) {
            greaterThanLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).greaterThan(Expression.longValue(long)))
            }
        }

        val lessThanDoubleProperties = rawQuery.lessThanDoubleProperties
        if (lessThanDoubleProperties?.isNotEmpty() == true) {
            lessThanDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).lessThan(Expression.doubleValue(double)))
            }
        }

        val lessThanIntegerProperties = rawQuery.lessThanIntegerProperties
        if (lessThanIntegerProperties?.isNotEmpty() == true) {
            lessThanIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).lessThan(Expression.intValue(integer)))
            }
        }

        val lessThanLongProperties = rawQuery.lessThanLongProperties
        if (lessThanLongProperties?.isNotEmpty() == true) {
            lessThanLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).lessThan(Expression.longValue(long)))
            }
        }

        // Contained in

        val containedInStringProperties = rawQuery.containedInStringProperties
        if (containedInStringProperties?.isNotEmpty() == true) {
            // Each value gets its own AND term, so the array property must contain every listed
            // value. For ["a", "b", "c"] and values {"a", "c"} it matches; for {"a", "d"} it does
            // not. With a nested field name, some element's named field must equal each value
            // instead.
            containedInStringProperties.forEach { (property, string) ->
                if (string.second?.isNotEmpty() == true) {
                    string.second?.forEach { stringValue ->
                        expression = if (string.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${string.first}").equalTo(Expression.string(stringValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.string(stringValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        val containedInDoubleProperties = rawQuery.containedInDoubleProperties
        if (containedInDoubleProperties?.isNotEmpty() == true) {
            containedInDoubleProperties.forEach { (property, double) ->
                if (double.second?.isNotEmpty() == true) {
                    double.second?.forEach { doubleValue ->
                        expression = if (double.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${double.first}").equalTo(Expression.doubleValue(doubleValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.doubleValue(doubleValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        val containedInIntegerProperties = rawQuery.containedInIntegerProperties
        if (containedInIntegerProperties?.isNotEmpty() == true) {
            containedInIntegerProperties.forEach { (property, integer) ->
                if (integer.second?.isNotEmpty() == true) {
                    integer.second?.forEach { integerValue ->
                        expression = if (integer.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${integer.first}").equalTo(Expression.intValue(integerValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.intValue(integerValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        val containedInLongProperties = rawQuery.containedInLongProperties
        if (containedInLongProperties?.isNotEmpty() == true) {
            containedInLongProperties.forEach { (property, long) ->
                if (long.second?.isNotEmpty() == true) {
                    long.second?.forEach { longValue ->
                        expression = if (long.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${long.first}").equalTo(Expression.longValue(longValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.longValue(longValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        // Not contained in

        val notContainedInStringProperties = rawQuery.notContainedInStringProperties
        if (notContainedInStringProperties?.isNotEmpty() == true) {
            // One negated ANY test covers all values: the document matches only when no element of
            // the array, or of the named field of each element, is in the value set. For array
            // ["x", "y"] and values {"y", "z"} it fails because "y" is present.
            notContainedInStringProperties.forEach { (property, string) ->
                if (string.second?.isNotEmpty() == true) {
                    expression = if (string.first != null) {
                        expression.and(
                            Expression.negated(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.${string.first}")
                                            .`in`(*string.second.asStringExpressionsArray())
                                    )
                            )
                        )
                    } else {
                        expression.and(
                            Expression.negated(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT")
                                            .`in`(*string.second.asStringExpressionsArray())
                                    )
                            )
                        )
                    }
                }
            }
        }

        val notContainedInDoubleProperties = rawQuery.notContainedInDoubleProperties
        if (notContainedInDoubleProperties?.isNotEmpty() == true) {
            // Numeric values are excluded one at a time, each with its own negated term; ANDing
            // them gives the same meaning as the string form, so none of the listed values may
            // appear.
            notContainedInDoubleProperties.forEach { (property, double) ->
                if (double.second?.isNotEmpty() == true) {
                    double.second?.forEach { doubleValue ->
                        expression = if (double.first != null) {
                            expression.and(
                                Expression.negated(
                                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                        .`in`(Expression.property(property))
                                        .satisfies(ArrayExpression.variable("OBJECT.${double.first}").equalTo(Expression.doubleValue(doubleValue)))
                                )
                            )
                        } else {
                            expression.and(
                                Expression.negated(
                                    ArrayFunction.contains(
                                        Expression.property(property),
                                        Expression.doubleValue(doubleValue)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

        val notContainedInIntegerProperties = rawQuery.notContainedInIntegerProperties
        if (notContainedInIntegerProperties?.isNotEmpty() == true) {
            notContainedInIntegerProperties.forEach { (property, integer) ->
                if (integer.second?.isNotEmpty() == true) {
                    integer.second?.forEach { integerValue ->
                        expression = if (integer.first != null) {
                            expression.and(
                                Expression.negated(
                                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                        .`in`(Expression.property(property))
                                        .satisfies(ArrayExpression.variable("OBJECT.${integer.first}").equalTo(Expression.intValue(integerValue)))
                                )
                            )
                        } else {
                            expression.and(
                                Expression.negated(
                                    ArrayFunction.contains(
                                        Expression.property(property),
                                        Expression.intValue(integerValue)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

        val notContainedInLongProperties = rawQuery.notContainedInLongProperties
        if (notContainedInLongProperties?.isNotEmpty() == true) {
            notContainedInLongProperties.forEach { (property, long) ->
                if (long.second?.isNotEmpty() == true) {
                    long.second?.forEach { longValue ->
                        expression = if (long.first != null) {
                            expression.and(
                                Expression.negated(
                                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                        .`in`(Expression.property(property))
                                        .satisfies(ArrayExpression.variable("OBJECT.${long.first}").equalTo(Expression.longValue(longValue)))
                                )
                            )
                        } else {
                            expression.and(
                                Expression.negated(
                                    ArrayFunction.contains(
                                        Expression.property(property),
                                        Expression.longValue(longValue)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

        // Any contained in

        val anyContainedInStringProperties = rawQuery.anyContainedInStringProperties
        if (anyContainedInStringProperties?.isNotEmpty() == true) {
            // A single ANY test with an IN list: the document matches when at least one array
            // element, or its named field, equals any listed value. For ["x", "y"] and values
            // {"y", "z"} it matches through "y".
            anyContainedInStringProperties.forEach { (property, string) ->
                if (string.second?.isNotEmpty() == true) {
                    expression = if (string.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${string.first}")
                                        .`in`(*string.second.asStringExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*string.second.asStringExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        val anyContainedInDoubleProperties = rawQuery.anyContainedInDoubleProperties
        if (anyContainedInDoubleProperties?.isNotEmpty() == true) {
            anyContainedInDoubleProperties.forEach { (property, double) ->
                if (double.second?.isNotEmpty() == true) {
                    expression = if (double.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${double.first}")
                                        .`in`(*double.second.asDoubleExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*double.second.asDoubleExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        val anyContainedInIntegerProperties = rawQuery.anyContainedInIntegerProperties
        if (anyContainedInIntegerProperties?.isNotEmpty() == true) {
            anyContainedInIntegerProperties.forEach { (property, integer) ->
                if (integer.second?.isNotEmpty() == true) {
                    expression = if (integer.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${integer.first}")
                                        .`in`(*integer.second.asIntegerExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*integer.second.asIntegerExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        val anyContainedInLongProperties = rawQuery.anyContainedInLongProperties
        if (anyContainedInLongProperties?.isNotEmpty() == true) {
            anyContainedInLongProperties.forEach { (property, long) ->
                if (long.second?.isNotEmpty() == true) {
                    expression = if (long.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${long.first}")
                                        .`in`(*long.second.asLongExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*long.second.asLongExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        // The expression is rebuilt per call and holds no state, so query and queryLocalIds can
        // each build it independently and get the same filter.
        return expression
    }

    /**
     * Purges the document with this id if it exists; a missing document or a failed lookup gives
     * false.
     */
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
     * Finds the listed objects by the given id property and, for each, purges every media document
     * whose parentId is its localId or backendId, then soft-deletes a live object or purges one
     * already DELETED. Returns false for an empty list or a failed query and true otherwise,
     * whatever the individual deletions returned.
     */
    private fun deleteObjectsAndRelatedMedia(idProperty: String, ids: List<String>): Boolean {
        val collection = database.defaultCollection ?: return false

        if (ids.isEmpty()) {
            return false
        }

        // Deleted objects are included here on purpose so that a second delete of a DELETED object
        // purges it.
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

                    // Children are removed before the object itself, using both of its ids because
                    // media may reference either.
                    for (mediaId in getRelatedMediaDocuments(localId, backendId)) {
                        delete(mediaId)
                    }

                    // Objects not yet marked as deleted are only soft deleted
                    if (state != SyncObject.State.DELETED) {
                        // softDelete still purges instead when softDeletionDisabled is set.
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
     * Reads a dictionary column of a query row, serialises it to JSON and parses that into the
     * requested class; a missing or non-dictionary column gives null.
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
        // A mutable copy is needed before setting fields; changes reach the database only through
        // save.
        return getDocument(id)?.toMutable()
    }

    /**
     * Fetches sync_data documents, optionally limited to the given ids and to non-deleted ones,
     * and returns them with the chosen JSON column. When ids are given, results come back in the
     * order of that list; a null or empty list means every matching object in query order.
     */
    private fun getObjects(
        ids: List<String>?,
        idProperty: String,
        jsonProperty: String,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        val collection = database.defaultCollection ?: return emptyList()

        val from = select("localId", "backendId", "timestamp", jsonProperty)
            .from(DataSource.collection(collection))

        var expression: Expression = (property("type")
            .equalTo(string("sync_data")))

        if (!allowDeletedObjects) {
            expression = expression.and(
                property("state").notEqualTo(string(SyncObject.State.DELETED.rawValue))
            )
        }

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
                    // jsonProperty is "json" or "snippetJson"; rows missing localId, timestamp or
                    // that JSON column are skipped, so an object without a stored snippet is
                    // absent from snippet lookups.
                    val json = get(jsonProperty, ObjectNode::class.java, result)

                    if (localId != null && timestamp != null && json != null) {
                        val syncDatabaseObject =
                            SyncDatabaseObject(localId, timestamp, json)
                        syncDatabaseObjects += syncDatabaseObject
                        // Records where the row's id sits in the caller's list, using the backend
                        // id or the local id depending on which property was searched.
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
            // Sorting by recorded position restores the caller's order. With ids ["b", "c", "a"]
            // and rows returned as a, b, c, the positions are a=2, b=0, c=1, giving b, c, a. The
            // sort is stable, so rows with equal positions keep query order.
            syncDatabaseObjects.sortedWith { object1, object2 ->
                val index1 = indexDeltas.getOrElse(object1) { syncDatabaseObjects.size }
                val index2 = indexDeltas.getOrElse(object2) { syncDatabaseObjects.size }
                index1.compareTo(index2)
            }.let { syncDatabaseObjects.clear(); syncDatabaseObjects.addAll(it) }
        }

        return syncDatabaseObjects
    }

    /**
     * Returns the localId of every media document, of any media type, whose parentId equals one of
     * the given ids; blobs are not included. No ids, no collection or a failed query all give an
     * empty list.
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
     * The cached ids are the document's keys, less its "type". A missing document gives an empty list.
     */
    private fun keyTimestampCacheIds(documentKey: String): List<String> {
        // Every cached id is a field of the document; "type" is the only non-id field, so
        // filtering it out leaves exactly the ids.
        val document = getDocument(documentKey)
        val ids = document?.keys?.filter { it != "type" }
        return ids ?: emptyList()
    }

    /**
     * Reads a field holding a JSON string and parses it; a missing field gives null, and a parse
     * failure is printed and also gives null, so a corrupt queue reads as no queue.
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
        // Delegates to the list form with a one-element list.
        return removeIdsFromKeyTimestampCache(documentKey, CollectionUtils.wrap(idToRemove))
    }

    /**
     * Drops every cached id whose stored time is more than olderThanMillis before now. A missing
     * document counts as success, and the document is saved only when something was removed.
     */
    private fun removeIdsFromKeyTimestampCache(
        documentKey: String,
        olderThanMillis: Long
    ): Boolean {
        val document = getMutableDocument(documentKey) ?: return true

        var changed = false

        val currentTimestamp = System.currentTimeMillis()

        // Keys are copied into a list first because entries are removed from the document inside
        // the loop.
        for (key in document.keys.toList()) {
            val timestamp = document.getLong(key)
            // The "type" field holds a string, which reads as 0 through getLong, so this check
            // keeps it from being removed along with old ids.
            if (timestamp == 0L) continue
            // With olderThanMillis 60000, an id stamped 90 seconds ago gives a difference of 90000
            // and is removed, while one stamped 30 seconds ago gives 30000 and stays.
            if (currentTimestamp - timestamp <= olderThanMillis) continue
            document.remove(key)
            changed = true
        }

        // Short-circuit: when nothing changed, the result is true without writing.
        return !changed || save(document)
    }

    /**
     * Removes NaN and infinite numbers, also from nested maps, as they cannot be stored.
     */
    private fun removeInvalidNumberEntries(map: Map<*, *>) {
        // Only values that are themselves mutable maps are searched recursively; numbers inside
        // lists are left as they are.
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

        // Keys are gathered first and removed afterwards, since removing from the map while
        // iterating its entries would break the iteration.
        for (invalidKey in invalidKeys) {
            @Suppress("UNCHECKED_CAST")
            (map as MutableMap<Any?, Any?>).remove(invalidKey)
        }
    }

    private fun restore(localId: String): Boolean {
        // A missing document gives false; otherwise the Document overload decides.
        val document = database.defaultCollection?.getDocument(localId) ?: return false
        return restore(document)
    }

    /**
     * Writes the document to the default collection; a Couchbase Lite error is printed and
     * reported as false.
     */
    private fun save(document: MutableDocument): Boolean {
        try {
            database.defaultCollection?.save(document)
            return true
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Serialises the value to a JSON string, stores it under the key and saves the whole document
     * in one step; a serialisation error leaves the document unsaved and gives false.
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
        // Delegates to the collection overload, which aliases each column with its own name.
        return select(listOf(*properties))
    }

    /**
     * Converts the value through Jackson into a map, strips NaN and infinite numbers it cannot
     * store, and writes the map as a dictionary field. The change is only in memory until the
     * caller saves the document.
     */
    private fun <T> set(key: String, objectValue: T?, document: MutableDocument) {
        val result = objectMapper.convertValue(objectValue, object : TypeReference<Map<String, Any?>>() {})
            .toMutableMap()
        removeInvalidNumberEntries(result)
        document.setValue(key, result)
    }

    private fun softDelete(localId: String): Boolean {
        // Looks the document up by its local id; a missing document gives false.
        val document = database.defaultCollection?.getDocument(localId) ?: return false
        return softDelete(document)
    }

    /**
     * Copies the stream into a file in the media directory named after the local id and returns
     * the file's URI string, or null when writing fails. An existing file of that name is
     * overwritten.
     */
    private fun writeDataToFile(localId: String, data: InputStream): String? {
        try {
            // URL-encoding keeps the id a single file name inside the media directory; an id such
            // as "a/b" becomes "a%2Fb" instead of naming a subdirectory.
            val file = File(mediaDir, URLEncoder.encode(localId, StandardCharsets.UTF_8.name()))
            val outputStream = FileOutputStream(file, false)
            StreamUtils.copyStream(data, outputStream)
            outputStream.flush()
            outputStream.close()
            data.close()
            // The file URI is what callers store as dataUri; deleteMedia and
            // deleteUnusedMediaAndBlobs turn it back into a path to delete the file.
            return Uri.fromFile(file).toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Stores a blob for an object under a key: the document id is createBlobId(id, key), the bytes
     * go to a file and the document records parentId, key, metadata, file URI, the caller's
     * timestamp and the current time as updatedAt.
     */
    override fun addBlob(
        id: String,
        key: String,
        parentId: String,
        metadata: ObjectNode,
        data: InputStream,
        timestamp: String
    ): Boolean {
        val blobId = createBlobId(id, key)
        // Any earlier blob for the same id and key is purged here; the purge has already happened
        // by the time writeDataToFile runs, so a failed write leaves no blob document under this
        // id.
        val document = createDocument(blobId, "sync_data_blob", true) ?: return false
        document.setString("localId", blobId)
        document.setString("backendId", blobId)
        document.setString("parentId", parentId)
        document.setString("key", key)
        set("metadata", metadata, document)
        val dataUri = writeDataToFile(blobId, data) ?: return false
        document.setString("dataUri", dataUri)
        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())
        return save(document)
    }

    override fun addLocalDeletedId(id: String): Boolean {
        // Records the id with the current time in the locally deleted ids cache.
        return addIdToKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, id)
    }

    override fun addLocalDeletedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, ids)
    }

    /**
     * Stores a media record whose document id is the local id and whose type is the media type's
     * raw value, with its bytes written to a file. The state starts as NEW, and the backend id
     * falls back to the local id until updateMedia sets a real one.
     */
    override fun addMedia(
        type: SyncMedia.Type,
        backendId: String?,
        localId: String,
        parentId: String?,
        json: ObjectNode,
        data: InputStream,
        timestamp: String
    ): Boolean {
        // Recreate is true, so adding media with an existing local id replaces the earlier
        // document.
        val document = createDocument(localId, type.rawValue, true) ?: return false
        document.setString("localId", localId)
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

    /**
     * Creates a NEW sync_data object; it fails when any document already has this local id,
     * whether live, soft-deleted or of another type, because recreate is false.
     */
    override fun addObject(
        backendId: String,
        localId: String,
        parentId: String?,
        json: ObjectNode,
        snippetJson: ObjectNode?,
        timestamp: String
    ): Boolean {
        val document = createDocument(localId, "sync_data", false)
        if (document == null) {
            return false
        }

        document.setString("localId", localId)
        document.setString("backendId", backendId)
        parentId?.let { document.setString("parentId", it) }

        document.setString("state", SyncObject.State.NEW.rawValue)

        set("json", json, document)
        // The snippet is optional; without it, snippet lookups skip this object.
        snippetJson?.let { set("snippetJson", it, document) }

        document.setString("timestamp", timestamp)

        // updatedAt orders objects in trimToObjectCount, oldest first.
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    override fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean {
        // Loads the queue document or creates it on first use; the whole queue lives as one JSON
        // string inside it, so each call rewrites the complete queue.
        val document = getMutableDocument(FIFO_QUEUE_ID) ?: createDocument(FIFO_QUEUE_ID, FIFO_QUEUE_ID, false) ?: return false
        // When the queue field is missing, setData empties every field of the document, including
        // a freshly set "type", before the queue is written.
        if (!document.contains(FIFO_QUEUE_ID)) document.setData(mutableMapOf<String, Any?>())

        val queue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)

        val existingEntries = queue?.objects?.toMutableList() ?: mutableListOf()
        // New entries go after the existing ones, keeping first-in, first-out order.
        existingEntries += objects

        return saveAsString(FIFO_QUEUE_ID, FifoQueue(existingEntries), document)
    }

    override fun addUpdatedId(id: String): Boolean {
        return addIdToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, id)
    }

    public override fun addUpdatedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, ids)
    }

    public override fun clearQueue(): Boolean {
        // Purges the queue document, dropping every entry of every tag at once.
        return delete(FIFO_QUEUE_ID)
    }

    public override fun clearSettings(): Boolean {
        // Purges the settings document, removing all ints, strings and timestamps together.
        return delete(SETTINGS_ID)
    }

    /**
     * Runs two phases: it purges DELETED objects whose expiration is missing or already past, then
     * asks Couchbase Lite to compact the database files. A failing query in the first phase is
     * printed and the compaction still runs.
     */
    public override fun compactDb() {
        val collection = database.defaultCollection ?: return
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
                                // A document soft-deleted three days ago with its expiration two
                                // days after deletion is past due and is purged; one deleted an
                                // hour ago keeps its DELETED record. An object set to DELETED
                                // through updateSyncObjectState has no expiration and is purged on
                                // the first run.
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
            // Compaction only reclaims storage; it does not change any document contents.
            database.performMaintenance(MaintenanceType.COMPACT)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    public override fun deleteBlob(id: String, key: String): Boolean {
        return delete(createBlobId(id, key))
    }

    /**
     * Finds one media document by local id, limited to media types and, when given, to the parent
     * id; purges it and then deletes its file. Returns false when nothing matches or the purge
     * fails, leaving the file in place, and otherwise the result of deleting the file, or true
     * when there is no file to delete.
     */
    public override fun deleteMedia(localId: String, parentId: String?): Boolean {
        val collection = database.defaultCollection ?: return false

        var expression =
            Expression.property("localId").equalTo(Expression.string(localId)).and(
                Expression.property("type").`in`(*asStringExpressionsArray(SyncMedia.Type.allRawValues()))
            )
        expression = if (parentId == null) {
            expression
        } else {
            expression.and(Expression.property("parentId").equalTo(Expression.string(parentId)))
        }

        val query = select("localId", "dataUri")
            .from(DataSource.collection(collection))
            .where(expression)

        return try {
            query.execute().use { resultSet ->
                val firstResult = resultSet.firstOrNull() ?: return false
                val localIdFromSelect = firstResult.getString("localId") ?: return false
                val dataUriFromSelect = firstResult.getString("dataUri")

                // 1. delete document from database
                val document = getDocument(localIdFromSelect)
                if (document == null || !delete(document)) return false

                // 2. delete file from filesystem
                val path = dataUriFromSelect?.let { Uri.parse(it) }?.path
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

    /**
     * Purges every media document of the parent, or only the SYNCED ones when onlySyncedState is
     * set, so unsynced media survive a cleanup. Files on disk are left in place here.
     */
    public override fun deleteMediaByParentId(parentId: String, onlySyncedState: Boolean): Boolean {
        val collection = database.defaultCollection ?: return false

        val query = select("localId")
            .from(DataSource.collection(collection))
            .where(
                if (onlySyncedState) {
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
                    // delete comes first in the expression so the purge still runs after an
                    // earlier failure; written as success && delete(...), short-circuiting would
                    // skip every purge after the first false.
                    success = delete(localIdFromSelect) && success
                }
                success
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            false
        }
    }

    public override fun deleteObjectsAndRelatedMediaByBackendIds(backendIds: List<String>): Boolean {
        // Matches objects by backend id; see deleteObjectsAndRelatedMedia for the soft or hard
        // delete rule.
        return deleteObjectsAndRelatedMedia("backendId", backendIds)
    }

    public override fun deleteObjectsAndRelatedMediaByLocalIds(localIds: List<String>): Boolean {
        // Matches objects by local id; see deleteObjectsAndRelatedMedia for the soft or hard
        // delete rule.
        return deleteObjectsAndRelatedMedia("localId", localIds)
    }

    /**
     * Collects both ids of every sync_data object, including DELETED ones, then finds media and
     * blob documents whose parentId is none of them, and deletes each one's file and document in
     * one batch. Children of soft-deleted objects are therefore kept until the object is purged.
     */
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

        // Blobs are not a media type, so their type is added to the set of child types to examine.
        val possibleChildTypes = SyncMedia.Type.allRawValues().toMutableSet()
        possibleChildTypes.add("sync_data_blob")

        var expression = Expression.property("type").`in`(*asStringExpressionsArray(possibleChildTypes))
        // With no objects at all there is nothing to exclude, so every media and blob document is
        // treated as unused.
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

                            // Entries are grouped by parent id; the deletion loop below walks
                            // every group alike.
                            val list = idToPathMap.getOrPut(parentId) { mutableListOf() }
                            list.add(Pair.create(localId, dataUri))
                        }
                    }
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
            }

        inBatch {
            idToPathMap.values.forEach { paths ->
                paths.forEach { pair ->
                    val path = pair.second?.let { Uri.parse(it) }?.path
                    if (path != null) {
                        // The file is deleted before the document; a missing file just makes
                        // delete return false, which is ignored.
                        File(path).delete()
                    }

                    pair.first?.let { getDocument(it) }?.let { delete(it) }
                }
            }
        }
    }

    /**
     * Lists the backend id of every live sync_data object; DELETED objects and rows without a
     * backend id are left out.
     */
    public override fun getBackendIds(): List<String> {
        val collection = database.defaultCollection ?: return emptyList()

        val backendIds = mutableListOf<String>()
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

    /**
     * Maps each requested backend id that belongs to a live object to its local id; ids with no
     * live object are absent from the map rather than mapped to null.
     */
    public override fun getBackendLocalIdMapping(backendIds: Collection<String>): Map<String, String> {
        val collection = database.defaultCollection ?: return mapOf()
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
                            // Should two live objects share a backend id, the row read last wins.
                            mapping[backendId] = localId
                        }
                    }
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
            }

        return mapping
    }

    /**
     * Reads the blob stored by addBlob for this id and key; metadata may come back null, while a
     * missing dataUri or timestamp makes the whole result null.
     */
    public override fun getBlob(id: String, key: String): SyncBlob? {
        val document = getDocument(createBlobId(id, key)) ?: return null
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

    /**
     * Returns the object ids that have a blob under this key by reading every sync_data_blob
     * document with that key and stripping the key suffix from its document id.
     */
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
                    // "abc". Only the suffix is removed, so "my_track_1_track" yields "my_track_1".
                    result.getString("localId")?.removeSuffix("_$key")?.let { ids += it }
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return emptyList()
        }

        return ids
    }

    /**
     * Looks up only a DELETED sync_data object with this backend id and returns the first match,
     * or null when there is none, when a required field is missing, or when the query fails.
     */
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
            if (result.hasNext()) {
                with(result.next()) {
                    val backendId = getString("backendId") ?: return null
                    val localId = getString("localId") ?: return null
                    val json = get("json", ObjectNode::class.java, this) ?: return null
                    val timestamp = getString("timestamp") ?: return null
                    val parentId = getString("parentId")
                    val serverTimestamp = getString("serverTimestamp")
                    val serverJson = get("serverJson", ObjectNode::class.java, this)
                    // fromValue maps the stored state string back to the enum.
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
            e.printStackTrace()
        }

        return null
    }

    /**
     * Reads an int from the settings document; contains separates an absent key, which gives the
     * default, from a stored zero.
     */
    override fun getInt(key: String, defaultValue: Int): Int {
        val document = getDocument(SETTINGS_ID)
        return if (document != null) {
            if (document.contains(key)) {
                document.getInt(key)
            } else {
                defaultValue
            }
        } else {
            defaultValue
        }
    }

    /**
     * Returns every string field of the key-value cache as a pair; "type" is dropped first and
     * non-string values are skipped. A missing cache gives an empty list.
     */
    override fun getKeyValuePairs(): List<KeyValuePair> {
        val document = getDocument(KV_CACHE_ID)
        val map = (document?.toMap() ?: return mutableListOf()).toMutableMap().apply {
            remove("type")
        }

        return map.entries.mapNotNull { (key, value) ->
            (value as? String)?.let {
                KeyValuePair(key = key, value = it)
            }
        }
    }

    /**
     * Lists the local id of every live sync_data object in query order.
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

    /**
     * Pairs the backend id of each live object with its local timestamp, so the caller can compare
     * local state with the server's.
     */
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

    /**
     * Returns an entry for every requested local id: its backend id when a live object has it,
     * null otherwise.
     */
    override fun getMappedBackendIds(localIds: List<String>): Map<String, String?> {
        val collection =
            database.defaultCollection ?: return mapOf()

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
        // Pre-filling with null keeps unknown ids in the result; for ["a", "x"] with only "a"
        // stored as backend id "B1", the map is {"a": "B1", "x": null}.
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

    /**
     * Mirror of getMappedBackendIds: each requested backend id maps to the local id of a live
     * object, or to null.
     */
    override fun getMappedLocalIds(backendIds: List<String>): Map<String, String?> {
        val collection =
            database.defaultCollection ?: return mapOf()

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

    /**
     * Loads a media record by document id without checking the document's type; a missing localId,
     * backendId, json, dataUri or timestamp gives null.
     */
    override fun getMedia(localId: String): SyncMedia? {
        with(getDocument(localId) ?: return null) {
            val resolvedLocalId = getString("localId") ?: return null
            val backendId = getString("backendId") ?: return null
            val node = get("json", ObjectNode::class.java, this) ?: return null
            val dataUri = getString("dataUri") ?: return null
            val timestamp = getString("timestamp") ?: return null
            val parentId = getString("parentId")
            val state = SyncMedia.State.from(getString("state"))
            // An unknown or missing type string falls back to IMAGE instead of dropping the
            // record.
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

    /**
     * Lists backend ids of media of one type; a null parentId means no parent filter, so media of
     * that type for every parent are returned regardless of state.
     */
    override fun getMediaBackendIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection =
            database.defaultCollection ?: return listOf()

        var query: Expression? =
            Expression.property("type").equalTo(Expression.string(type.rawValue))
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

    /**
     * Returns every media document, of any media type, with this backend id; rows missing a
     * required field are skipped, and a failed query returns an empty list rather than rows read
     * so far.
     */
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
            return listOf()
        }

        return result
    }

    /**
     * Same filter as getMediaBackendIds but returns local ids.
     */
    override fun getMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection =
            database.defaultCollection ?: return listOf()

        var query: Expression? =
            Expression.property("type").equalTo(Expression.string(type.rawValue))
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

    /**
     * Full JSON of the listed objects by backend id, in the order of the given list.
     */
    override fun getObjectsByBackendIds(
        backendIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(backendIds, "backendId", "json", allowDeletedObjects)
    }

    /**
     * Full JSON of the listed objects by local id, in the order of the given list.
     */
    override fun getObjectsByLocalIds(
        localIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(localIds, "localId", "json", allowDeletedObjects)
    }

    /**
     * Returns the queue entries with this tag in queue order; the queue itself is not changed. A
     * missing or unreadable queue gives an empty list.
     */
    override fun getObjectsFromQueue(tag: SyncEngineQueueStore.Tag): List<FifoQueueObject> {
        val document = getDocument(FIFO_QUEUE_ID) ?: return mutableListOf()
        val queue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)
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
     * Lists the parent id of every media document not yet SYNCED; a parent with several unsynced
     * media appears once per media document.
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

    /**
     * Same as getObjectsByBackendIds but returns the snippet JSON; objects without a snippet are
     * omitted.
     */
    override fun getSnippetObjectsByBackendIds(
        backendIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(backendIds, "backendId", "snippetJson", allowDeletedObjects)
    }

    /**
     * Same as getObjectsByLocalIds but returns the snippet JSON; objects without a snippet are
     * omitted.
     */
    override fun getSnippetObjectsByLocalIds(
        localIds: List<String>,
        allowDeletedObjects: Boolean
    ): List<SyncDatabaseObject> {
        return getObjects(localIds, "localId", "snippetJson", allowDeletedObjects)
    }

    /**
     * Reads a string from the settings document; a missing document or key gives null.
     */
    override fun getString(key: String): String? {
        val document = getDocument(SETTINGS_ID)
        return document?.getString(key)
    }

    /**
     * Returns the live object with this backend id, or null. Only the first row is read: if it
     * lacks a required field the result is null without looking at further rows.
     */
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
                val state: SyncObject.State = SyncObject.State.fromValue(result.getString("state"))

                // Positional arguments follow the constructor order: local JSON and timestamp
                // before the server JSON and server timestamp.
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

    /**
     * Loads the live objects for many backend ids in one query, keyed by backend id; ids with no
     * live object, or whose row lacks a required field, are missing from the map.
     */
    override fun getSyncObjects(backendIds: Collection<String>): Map<String, SyncObject> {
        val collection = database.defaultCollection
            ?: return emptyMap()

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

    /**
     * Timestamps share the settings document and key namespace with getString, so a timestamp key
     * and a string setting of the same name are the same field.
     */
    override fun getTimestamp(key: String): String? = getString(key)

    /**
     * Lists local ids of media of one type that are not yet SYNCED, whatever their parent.
     */
    override fun getUnsyncedMediaIds(type: SyncMedia.Type): List<String> {
        val collection = database.defaultCollection
            ?: return emptyList()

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

    /**
     * True when a live sync_data object has this backend id; DELETED objects do not count.
     */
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
            query.execute().use { resultSet ->
                return resultSet.iterator().hasNext()
            }
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return false
    }

    /**
     * Runs the work in one Couchbase Lite batch, which groups its writes into one transaction. Any
     * exception, including one thrown by the work itself, is printed and swallowed, so callers
     * cannot tell whether the batch succeeded.
     */
    override fun inBatch(runnable: UnitOfWork<*>) {
        try {
            database.inBatch(runnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns every old sync_data_image document into a blob under imagesKey and then purges the
     * image documents. Rows missing backendId, parentId or dataUri are not copied but are still
     * purged by the cleanup step.
     */
    internal fun migrateOfflineImagesToBlobs(imagesKey: String): Boolean {
        val collection = database.defaultCollection
            ?: return false

        val query = select("backendId", "parentId", "dataUri")
            .from(DataSource.collection(collection))
            .where(
                Expression.property("type").equalTo(Expression.string("sync_data_image"))
            )

        val dataUrls = mutableListOf<Triple<String, String, String>>()

        try {
            query.execute().use { resultSet ->
                val results = resultSet.allResults()
                for (result in results) {
                    val backendId = result.getString("backendId")
                    val parentId = result.getString("parentId")
                    val dataUri = result.getString("dataUri")

                    if (backendId != null && parentId != null && dataUri != null) {
                        dataUrls.add(Triple(backendId, parentId, dataUri))
                    }
                }
            }

            // Nothing to migrate means nothing to clean up, so the call succeeds without touching
            // the database.
            if (dataUrls.isEmpty()) return true

            // The blobs reuse each image's dataUri, so no bytes are copied and the files stay
            // where they were.
            inBatch {
                saveDataUrlsAsBlobs(dataUrls, imagesKey)
            }

            // Runs after the batch so images are purged only once their blob documents have been
            // written.
            cleanupMigratedOfflineImages()

            return true
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return false
    }

    /**
     * Writes an int into the settings document, creating the document on first use.
     */
    override fun putInt(key: String, value: Int): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document = createDocument(
                SETTINGS_ID,
                SETTINGS_ID,
                false
            )
        }

        if (document != null) {
            document.setInt(key, value)
            return save(document)
        }

        return false
    }

    /**
     * Writes a string setting; a null value removes the key instead of storing null, so getString
     * then returns null either way.
     */
    override fun putString(key: String, value: String?): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document = createDocument(
                SETTINGS_ID,
                SETTINGS_ID,
                false
            )
        }

        if (document != null) {
            if (value != null) {
                document.setString(key, value)
            } else {
                document.remove(key)
            }
            return save(document)
        }

        return false
    }

    /**
     * Same storage as putString: a null timestamp removes the key.
     */
    override fun putTimestamp(key: String, timestamp: String?): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document = createDocument(SETTINGS_ID, SETTINGS_ID, false)
        }

        if (document != null) {
            if (timestamp != null) {
                document.setString(key, timestamp)
            } else {
                document.remove(key)
            }
            return save(document)
        }

        return false
    }

    /**
     * Runs a filtered, ordered and optionally paged select over sync_data objects and returns one
     * result per row holding localId plus each selected property. The filter comes from
     * createWhereExpression; the ordering is the query's property, optionally lowercased and
     * descending, or lastModifiedAt in the JSON metadata, newest first.
     */
    override fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult> {
        val collection = database.defaultCollection
            ?: return emptyList()

        val properties = mutableSetOf<String>()
        properties.add("localId")
        // localId is always selected; the four typed selections are merged into one set, so a
        // property named in several of them is read once per type later.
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

        val couchbaseQuery = if (query != null) {
            val ordering = if (query.orderingProperty != null) {
                (if (query.isOrderingLowercase) {
                    Ordering.expression(Function.lower(Expression.property(query.orderingProperty)))
                } else {
                    Ordering.property(query.orderingProperty)
                }).let {
                    if (query.isOrderingDescending) it.descending() else it.ascending()
                }
            } else {
                // Without an ordering property, results run from the most recently modified object
                // by the timestamp inside its JSON.
                Ordering.property("json.meta.timestamp.lastModifiedAt").descending()
            }

            val selectQuery = select(properties)
                .from(DataSource.collection(collection))
                .where(whereExpression)
                .orderBy(ordering)

            // -1 means unset. count 20 with no start gives limit 20 offset 0; start 40 with no
            // count gives limit Int.MAX_VALUE offset 40; both unset means no limit at all.
            if (query.count != -1 || query.startIndex != -1) {
                val count = if (query.count != -1) query.count else Int.MAX_VALUE
                val offset = if (query.startIndex != -1) query.startIndex else 0

                selectQuery.limit(Expression.intValue(count), Expression.intValue(offset))
            } else {
                selectQuery
            }
        } else {
            // A null query has no paging or custom ordering, only the base type and state filter.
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
                                    // A string selection that holds an object is returned as its
                                    // JSON text instead of being dropped.
                                    val dictionary = queryResult.getDictionary(property)
                                    if (dictionary != null) {
                                        builder.stringProperty(property, dictionary.toJSON())
                                    }
                                }
                            }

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
                    }

                    result.add(builder.build())
                }
            }
        } catch (ex: CouchbaseLiteException) {
            ex.printStackTrace()
        }

        return result
    }

    /**
     * Runs query with only localId selected and returns one page of ids plus the total number of
     * matches. The total needs a second count query only when paging is in effect; otherwise the
     * page already holds every match.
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

        // With count 20, start 40 and 95 matches, elements has 20 ids, offset is 40 and fullCount
        // is 95. If the count query fails or no collection exists, fullCount falls back to the
        // page size.
        val fullCount: Int = if (localIdQuery.count != -1 || offset != 0) {
            val collection = database.defaultCollection

            if (collection != null) {
                try {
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
     * Reads the ids currently in the locally deleted cache, in the document's key order.
     */
    override fun recentlyLocalDeletedIds(): List<String> =
        keyTimestampCacheIds(KT_CACHE_LOCAL_DELETED_IDS_ID)

    /**
     * Reads the ids currently in the updated cache, in the document's key order.
     */
    override fun recentlyUpdatedIds(): List<String> =
        keyTimestampCacheIds(KT_CACHE_UPDATED_IDS_ID)

    /**
     * Removes every queue entry with both this key and this tag, then rewrites the queue. No
     * document or no readable queue counts as success with nothing written.
     */
    override fun removeObjectsFromQueue(key: String, tag: SyncEngineQueueStore.Tag): Boolean {
        val document = getMutableDocument(FIFO_QUEUE_ID)
        if (document != null) {
            if (!document.contains(FIFO_QUEUE_ID)) {
                // Start from empty document data when the queue entry is missing
                document.setData(HashMap<String, Any>())
            }

            val queue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)
            if (queue != null) {
                val objects = queue.objects
                val iterator: MutableIterator<FifoQueueObject> = objects.iterator()
                while (iterator.hasNext()) {
                    val queueObject = iterator.next()
                    if (queueObject.key == key && queueObject.tag === tag) iterator.remove()
                }

                // The queue is saved even when no entry matched.
                return saveAsString(FIFO_QUEUE_ID, FifoQueue(objects), document)
            } else {
                return true
            }
        }

        return true
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Store: Remove
    // -----------------------------------------------------------------------------------------------------------------

    override fun removeRecentlyLocalDeletedId(id: String) =
        removeIdFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, id)

    /**
     * Removes exactly the listed ids from the locally deleted cache.
     */
    override fun removeRecentlyLocalDeletedIds(ids: List<String>) =
        removeIdsFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, ids)

    /**
     * Removes ids older than the given age from the locally deleted cache; see
     * removeIdsFromKeyTimestampCache.
     */
    override fun removeRecentlyLocalDeletedIds(olderThanMillis: Long) =
        removeIdsFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, olderThanMillis)

    /**
     * Removes exactly the listed ids from the updated cache.
     */
    override fun removeRecentlyUpdatedIds(ids: List<String>) =
        removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, ids)

    /**
     * Removes ids older than the given age from the updated cache.
     */
    override fun removeRecentlyUpdatedIds(olderThanMillis: Long) =
        removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, olderThanMillis)

    /**
     * Removes one setting; when no settings document exists yet, an empty one is created and
     * saved.
     */
    override fun removeSetting(key: String): Boolean {
        val document = getMutableDocument(SETTINGS_ID) ?: createDocument(
            SETTINGS_ID,
            SETTINGS_ID,
            false
        )
        ?: return false

        document.remove(key)
        return save(document)
    }

    override fun removeValuesForKeys(keys: List<String>): Boolean {
        // No cache document means no keys to remove, which counts as success; otherwise the
        // document is saved even if none of the keys existed.
        val document = getMutableDocument(KV_CACHE_ID) ?: return true

        keys.forEach {
            document.remove(it)
        }

        return save(document)
    }

    /**
     * With onlySyncedObjects, purges only SYNCED sync_data objects, keeping NEW, UPDATED and
     * DELETED ones and all media; otherwise purges every document in the collection. Either way
     * the settings, key-value and key-timestamp documents are then deleted, and the result is
     * false if any purge failed.
     */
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
            // The unfiltered select returns the id of every document, so media, blobs and the
            // single-document stores are all purged in the loop.
            QueryBuilder
                .select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(collection))
        }

        try {
            query.execute().use { resultSet ->
                var allDeleted = true

                for (result in resultSet) {
                    val id = result.getString(0) ?: continue

                    if (!delete(id)) {
                        allDeleted = false
                    }
                }

                var deleted: Boolean

                // The FIFO queue is dropped only on a full reset. Settings and both caches below
                // are deleted in both modes. A document that is already gone, such as one the full
                // reset's loop purged, counts as deleted.
                if (!onlySyncedObjects) {
                    // FIFO Queue
                    deleted = getDocument(FIFO_QUEUE_ID) == null || delete(FIFO_QUEUE_ID)
                    if (!deleted) {
                        allDeleted = false
                    }
                }

                // Delete settings
                deleted = getDocument(SETTINGS_ID) == null || delete(SETTINGS_ID)
                if (!deleted) {
                    allDeleted = false
                }

                // Delete key-value cache
                deleted = getDocument(KV_CACHE_ID) == null || delete(KV_CACHE_ID)
                if (!deleted) {
                    allDeleted = false
                }

                // Delete last-updated timestamps / key-timestamp cache
                deleted = getDocument(KT_CACHE_UPDATED_IDS_ID) == null || delete(KT_CACHE_UPDATED_IDS_ID)
                if (!deleted) {
                    allDeleted = false
                }

                // Delete key-timestamp cache of locally deleted ids
                deleted = getDocument(KT_CACHE_LOCAL_DELETED_IDS_ID) == null || delete(KT_CACHE_LOCAL_DELETED_IDS_ID)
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

    /**
     * Restores soft-deleted objects to UPDATED. An empty list gives false. Since restore returns
     * false for an object that is not DELETED, a list such as [a deleted, b live, c deleted]
     * restores a, stops at b and never reaches c, returning false.
     */
    override fun restoreObjects(localIds: List<String>): Boolean {
        if (localIds.isEmpty()) {
            return false
        }

        // Stops restoring after the first failure
        var restored = true
        localIds.forEach {
            restored = restored && restore(it)
        }

        return restored
    }

    /**
     * Stores each pair as a string field of the key-value cache, creating it on first use; an
     * existing key is overwritten and keys not listed are kept.
     */
    override fun setKeyValuePairs(keyValuePairs: List<KeyValuePair>): Boolean {
        val document = getMutableDocument(KV_CACHE_ID) ?: createDocument(
            KV_CACHE_ID,
            KV_CACHE_ID,
            false
        ) ?: return false

        keyValuePairs.forEach {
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

        // Records the result of a sync: creates or updates the object under localId, stores both
        // local and server JSON and timestamps, the new backend id and state SYNCED. Media still
        // pointing at the old backend id are moved to the new one; false is returned if that or
        // the final save fails.
        var updated = true

        var document = getMutableDocument(localId)
        document = if (document != null) {
            val oldBackendId = document.getString("backendId")
            // Only media whose parentId is the old backend id are re-pointed; media attached
            // through the local id keep working unchanged.
            if (oldBackendId != null && id != oldBackendId) {
                // Point related media to the new backend id.
                val relatedMediaDocumentIds = getRelatedMediaDocuments(oldBackendId)
                for (mediaDocumentId in relatedMediaDocumentIds) {
                    val mediaDocument = getMutableDocument(mediaDocumentId) ?: continue

                    mediaDocument.setString("parentId", id)
                    if (!save(mediaDocument)) {
                        // A failed media save is remembered but the loop carries on, so the other
                        // media are still moved.
                        updated = false
                    }
                }
            }
            document
        }
        else {
            // With no existing document a fresh one is created; recreate is false, so a document
            // appearing between the two lookups makes this return false.
            createDocument(localId, "sync_data", false) ?: return false
        }

        document.setString("localId", localId)
        document.setString("timestamp", localTimestamp)
        document.setString("serverTimestamp", serverTimestamp)
        document.setString("backendId", id)
        document.setString("state", SyncObject.State.SYNCED.rawValue)
        document.setLong("updatedAt", System.currentTimeMillis())

        set("json", localJson, document)
        set("snippetJson", localSnippetJson, document)
        set("serverJson", serverJson, document)

        // The object is saved first, then the media outcome is applied, so a media failure still
        // leaves the object updated.
        return save(document) && updated
    }

    /**
     * Keeps at most objectCount live objects by removing those with the oldest updatedAt, either
     * by soft delete or by purge. A negative count does nothing; zero removes every live object.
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

        // With 120 live objects and objectCount 100, toRemoveCount is 20 and the first 20 ids of
        // the ascending updatedAt order, the oldest, are removed.
        val toRemoveCount = localIds.size - objectCount
        var index = 0
        while (index < toRemoveCount) {
            if (softDelete) {
                // Soft-deleted objects become DELETED and are no longer counted, so a later trim
                // does not remove them again; softDeletionDisabled turns this into a purge.
                softDelete(localIds[index])
            }
            else {
                delete(localIds[index])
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

        // Overwrites json, timestamp and state of existing media and refreshes updatedAt; a null
        // newBackendId keeps the stored backend id.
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
        // Applies a local edit: replaces json and timestamp, replaces the snippet only when one is
        // given, sets the state shown below and refreshes updatedAt. A missing document gives
        // false.
        val document = getMutableDocument(localId) ?: return false

        set("json", json, document)
        if (snippetJson != null) {
            set("snippetJson", snippetJson, document)
        }
        document.setString("timestamp", timestamp)

        val oldState = SyncObject.State.fromValue(document.getString("state"))
        // An object that was never synced stays NEW. Every other state, SYNCED and DELETED
        // included, becomes UPDATED. A DELETED object is live again, so, as in restore, the purge
        // that softDelete set is cancelled.
        val newState = if (oldState == SyncObject.State.NEW) SyncObject.State.NEW else SyncObject.State.UPDATED
        if (oldState == SyncObject.State.DELETED) database.defaultCollection?.setDocumentExpiration(localId, null)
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
                    // Only the first matching live object is updated; media are not re-pointed,
                    // unlike in setSyncObject. No match, or a row without a usable document, gives
                    // false.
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
        // Sets the state field only; the expiration date is untouched, so a DELETED state set here
        // has no expiration and compactDb purges it on its next run.
        val document = getMutableDocument(localId) ?: return false

        document.setString("state", newState.rawValue)

        return save(document)
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------------------------------------------------

    private fun asDoubleExpressionsArray(values: List<Double>): Array<Expression> {
        // Turns each value into a literal expression for an IN list; an empty list gives an empty
        // array, so callers skip empty collections before building one.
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

    /**
     * Only a sync_data document in state DELETED is restored: its expiration is cleared and its
     * state set to UPDATED so the change is synced again. Any other document gives false and is
     * left as it was.
     */
    private fun restore(document: Document): Boolean {
        if ("sync_data" == document.getString("type")
            && SyncObject.State.DELETED.rawValue == document.getString("state")
        ) {
            try {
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

    /**
     * Each column is aliased with its own property name, so a nested path such as
     * "json.meta.title" is read back from the row under that same string.
     */
    private fun select(properties: Collection<String>): Select {
        val selectResults = properties.map {
            val property = Expression.property(it)
            SelectResult.expression(property).`as`(it)
        }.toTypedArray()

        return QueryBuilder.select(*selectResults)
    }

    /**
     * Mark the document as deleted and set expiration to 2 days.
     */
    private fun softDelete(document: Document): Boolean {
        // Only sync_data documents can be soft-deleted, and only while softDeletionDisabled is
        // false; every other case falls through to a purge at the end.
        if (!softDeletionDisabled
            && "sync_data" == document.getString("type")
        ) {
            try {
                val expiration = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2))
                database.defaultCollection?.setDocumentExpiration(document.id, expiration)

                // The DELETED state is what the other queries filter on, hiding the object until
                // it is restored or purged.
                val updatedDocument = document.toMutable()
                updatedDocument.setString("state", SyncObject.State.DELETED.rawValue)
                save(updatedDocument)
            }
            catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }

            return true
        }

        // Media, blobs, settings and cache documents have no DELETED state, so they are always
        // purged.
        return delete(document)
    }

    /**
     * Purging removes the document and its revision history from the local database; an error is
     * printed and reported as false.
     */
    private fun delete(document: Document): Boolean {
        try {
            database.defaultCollection?.purge(document)
        }
        catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Document counterpart of the Result overload: reads a dictionary field, converts it to JSON
     * and parses it into the requested class, or returns null when the field is absent.
     */
    private fun <T> get(key: String, objectClass: Class<T>, document: Document): T? {
        val dictionary = document.getDictionary(key) ?: return null

        return objectMapper.readValue(
            dictionary.toJSON(),
            objectClass
        )
    }

    /**
     * Removes exactly the listed ids from a key-timestamp cache; ids that are not cached are
     * ignored, and a missing document counts as success.
     */
    private fun removeIdsFromKeyTimestampCache(documentKey: String, idsToRemove: List<String>): Boolean {
        val document = getMutableDocument(documentKey) ?: return true

        val keys = document.keys.toMutableList()
        // A set makes each membership test constant time when many ids are removed at once.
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
