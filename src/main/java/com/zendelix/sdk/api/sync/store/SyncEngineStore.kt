/*
 * Declares the operations of a sync engine's local store, grouped by the data they keep: objects,
 * queries, media, blobs, settings and caches. Each object has a local id and a backend id;
 * SyncEngine.create sets both to the local id until the server assigns its own. Callers shown
 * treat a false result from a write as the data not being stored. SyncEngine opens a
 * CouchbaseStore as this store.
 */
package com.zendelix.sdk.api.sync.store

import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import java.io.InputStream

/**
 * The local store of a sync engine: sync objects, queries, media, blobs, settings, a key-value
 * cache, key-timestamp caches and (through [SyncEngineQueueStore]) a FIFO queue.
 */
interface SyncEngineStore : SyncEngineQueueStore {

    // Objects

    fun addObject(backendId: String, localId: String, parentId: String?, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): Boolean

    /**
     * SyncEngine.update passes the current ISO 8601 time as timestamp and returns null when this
     * gives false.
     */
    fun updateObject(localId: String, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): Boolean

    /**
     * Takes the local json, snippet json and timestamp next to the server json and timestamp of
     * the same object.
     */
    fun setSyncObject(id: String, localId: String, localJson: ObjectNode, localSnippetJson: ObjectNode, localTimestamp: String, serverJson: ObjectNode, serverTimestamp: String): Boolean

    /**
     * ContentsModule skips the call for an empty list, since the store then returns every object.
     * Repository.load and SyncEngine pass a single id and take the first entry.
     */
    fun getObjectsByLocalIds(localIds: List<String>, allowDeletedObjects: Boolean): List<SyncDatabaseObject>

    fun getObjectsByBackendIds(backendIds: List<String>, allowDeletedObjects: Boolean): List<SyncDatabaseObject>

    /**
     * ContentsModule parses the json of these entries as TrackSnippet.
     */
    fun getSnippetObjectsByLocalIds(localIds: List<String>, allowDeletedObjects: Boolean): List<SyncDatabaseObject>

    fun getSnippetObjectsByBackendIds(backendIds: List<String>, allowDeletedObjects: Boolean): List<SyncDatabaseObject>

    fun getSyncObject(id: String): SyncObject?

    fun getSyncObjects(backendIds: Collection<String>): Map<String, SyncObject>

    fun getDeletedSyncObject(id: String): SyncObject?

    fun updateSyncObjectBackendId(backendId: String, newBackendId: String): Boolean

    fun updateSyncObjectState(localId: String, newState: SyncObject.State): Boolean

    fun getLocalIds(): List<String>

    fun getBackendIds(): List<String>

    fun getLocalSyncIds(): List<ResultIdObject>

    /**
     * Gives each local id its backend id or null. RepositoryManager treats null, or a backend id
     * equal to the local id, as an object not yet synced.
     */
    fun getMappedBackendIds(localIds: List<String>): Map<String, String?>

    fun getMappedLocalIds(backendIds: List<String>): Map<String, String?>

    fun getBackendLocalIdMapping(backendIds: Collection<String>): Map<String, String>

    /**
     * RepositoryManager.doesObjectExist calls this only for ids without a local-id prefix.
     */
    fun hasBackendId(backendId: String): Boolean

    // Deletion

    fun deleteObjectsAndRelatedMediaByLocalIds(localIds: List<String>): Boolean

    fun deleteObjectsAndRelatedMediaByBackendIds(backendIds: List<String>): Boolean

    fun restoreObjects(localIds: List<String>): Boolean

    fun compactDb()

    fun resetAll(onlySyncedObjects: Boolean): Boolean

    // Queries

    fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult>

    /**
     * Repository.loadIds returns this response unchanged, and FilterSuggestionGenerator matches
     * its ids against the localId property.
     */
    fun queryLocalIds(query: SyncEngineObjectStoreQuery?): IdListResponse

    // Media

    fun addMedia(type: SyncMedia.Type, backendId: String?, localId: String, parentId: String?, json: ObjectNode, data: InputStream, timestamp: String): Boolean

    /**
     * ImageUploadHelper looks up each track image here. Null means the image is not local media
     * and is uploaded as it is. A SYNCED media goes up under its backendId, and any other state
     * keeps the image out of the upload.
     */
    fun getMedia(localId: String): SyncMedia?

    fun getMediaByBackendId(backendId: String): List<SyncMedia>

    fun getMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String>

    fun getMediaBackendIds(type: SyncMedia.Type, parentId: String?): List<String>

    fun getUnsyncedMediaIds(type: SyncMedia.Type): List<String>

    fun getParentIdsOfUnsyncedMedia(): List<String>

    fun updateMedia(localId: String, newBackendId: String?, json: ObjectNode, state: SyncMedia.State, timestamp: String): Boolean

    fun deleteMedia(localId: String, parentId: String?): Boolean

    fun deleteMediaByParentId(parentId: String, onlySyncedState: Boolean): Boolean

    fun deleteUnusedMediaAndBlobs()

    // Blobs

    fun addBlob(id: String, key: String, parentId: String, metadata: ObjectNode, data: InputStream, timestamp: String): Boolean

    fun getBlob(id: String, key: String): SyncBlob?

    fun getBlobIdsForKey(key: String): List<String>

    fun deleteBlob(id: String, key: String): Boolean

    // Settings

    fun getInt(key: String, defaultValue: Int): Int

    fun putInt(key: String, value: Int): Boolean

    fun getString(key: String): String?

    fun putString(key: String, value: String?): Boolean

    fun getTimestamp(key: String): String?

    fun putTimestamp(key: String, timestamp: String?): Boolean

    fun removeSetting(key: String): Boolean

    fun clearSettings(): Boolean

    // Key-value cache

    fun getKeyValuePairs(): List<KeyValuePair>

    fun setKeyValuePairs(keyValuePairs: List<KeyValuePair>): Boolean

    fun removeValuesForKeys(keys: List<String>): Boolean

    // Key-timestamp caches

    fun addUpdatedId(id: String): Boolean

    fun addUpdatedIds(ids: List<String>): Boolean

    fun recentlyUpdatedIds(): List<String>

    fun removeRecentlyUpdatedIds(ids: List<String>): Boolean

    fun removeRecentlyUpdatedIds(olderThanMillis: Long): Boolean

    fun addLocalDeletedId(id: String): Boolean

    fun addLocalDeletedIds(ids: List<String>): Boolean

    fun recentlyLocalDeletedIds(): List<String>

    fun removeRecentlyLocalDeletedId(id: String): Boolean

    fun removeRecentlyLocalDeletedIds(ids: List<String>): Boolean

    fun removeRecentlyLocalDeletedIds(olderThanMillis: Long): Boolean

    // Batches

    fun inBatch(runnable: UnitOfWork<*>)
}
