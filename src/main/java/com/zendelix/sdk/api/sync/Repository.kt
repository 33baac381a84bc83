/*
 * Base class for the offline-first repository of one object type. It opens the type's SyncEngine
 * store and reads objects and local ids from it. Creating and updating items, and every server
 * call, are left to subclasses, as are merge strategies, queue handling and the batch size; server
 * calls report through SyncData. Subclasses announce created and updated objects to the app as
 * broadcasts carrying the type identifier and both ids.
 */
package com.zendelix.sdk.api.sync

import android.content.Intent
import android.os.Bundle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet

/**
 * The offline-first repository of one type of object: it keeps the objects in its sync engine's
 * store and syncs them with the server.
 */
abstract class Repository<T>(val oa: OAX, val type: Type, val syncLogger: Logger) {

    /**
     * A type of object: its identifier, the class of its snippets and the prefix of its local ids.
     */
    enum class Type(val identifier: String, val snippetClass: Class<*>) {
        /**
         * Local ids of tracks begin with tracks_local_, which lets fromId tell them from backend
         * ids.
         */
        TRACKS("tracks", TrackSnippet::class.java);

        val localIdPrefix: String
            get() = "${identifier}_local_"

        /**
         * fromId returns the first type whose prefix begins the id. For example, tracks_local_42
         * gives TRACKS and a plain backend id gives null.
         */
        companion object {
            /**
             * The type whose local id this is; null for a backend id.
             */
            @JvmStatic
            fun fromId(id: String): Type? = entries.firstOrNull { id.startsWith(it.localIdPrefix) }
        }
    }

    /**
     * Each repository opens its own store, named by the type's identifier.
     */
    val syncEngine = SyncEngine(oa.context, type)

    /**
     * Snippet json is made by converting an object to the type's snippet class before it becomes a
     * tree.
     */
    val dbJson = DbJson(type.snippetClass)

    /**
     * The local ids of the stored objects, as of the last [refreshCachedIds].
     */
    var cachedIds: List<String> = emptyList()
        /**
         * Only refreshCachedIds changes it, so it can lag behind creates and deletes until that is
         * called.
         */
        private set

    abstract val objectClass: Class<T>

    abstract fun newItem(args: Bundle?): T

    abstract fun createBlocking(item: T): T?

    abstract fun updateBlocking(item: T): T?

    abstract fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject>

    abstract fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject>

    abstract fun deleteObjectOnServer(id: String, json: ObjectNode): SyncData<DeleteResultObject>

    abstract fun fetchAllIds(): SyncData<List<ResultIdObject>>

    abstract fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>>

    abstract fun generateSuggestions(response: IdListResponse, repositoryQuery: RepositoryQuery): List<FilterSuggestion>

    abstract fun mergeStrategies(): Map<String, MergeStrategy>

    abstract fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError?

    abstract fun objectsBatchSize(): Int

    /**
     * The local ids of the objects that match the query.
     */
    fun loadIds(query: RepositoryQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> =
        BaseRequest { syncEngine.store.queryLocalIds(query.asStoreQuery().build()) }

    /**
     * Nothing is read until sync runs. An unknown local id, or json that does not convert to
     * objectClass, fails the request with an ApiException naming the type and id.
     */
    fun load(localId: String): BaseRequest<T> = BaseRequest {
        syncEngine.store.getObjectsByLocalIds(listOf(localId), false).firstOrNull()
            ?.let { dbJson.fromJson(it.json, objectClass) }
            ?: throw ApiException("${type.identifier}: no object $localId")
    }

    /**
     * Stores the changed object now; null when it could not be stored.
     */
    fun update(item: T): BaseRequest<T>? = updateBlocking(item)?.let { RequestFactory.createResultRequest(it) }

    /**
     * Reads every local id from the store at call time; cachedIds keeps that snapshot.
     */
    fun refreshCachedIds() {
        cachedIds = syncEngine.store.getLocalIds()
    }

    /**
     * A null id is sent as a null extra, so receivers must handle a missing localId or backendId.
     */
    protected fun sendCreateBroadcast(localId: String?, backendId: String?) = sendBroadcast(ACTION_OBJECT_CREATED, localId, backendId)

    protected fun sendUpdateBroadcast(localId: String?, backendId: String?) = sendBroadcast(ACTION_OBJECT_UPDATED, localId, backendId)

    private fun sendBroadcast(action: String, localId: String?, backendId: String?) {
        // Sent as a plain broadcast from the application context; receivers match on the action
        // and read the type, localId and backendId extras.
        oa.context.sendBroadcast(
            Intent(action)
                .putExtra(EXTRA_TYPE, type.identifier)
                .putExtra(EXTRA_LOCAL_ID, localId)
                .putExtra(EXTRA_BACKEND_ID, backendId)
        )
    }

    /**
     * Action and extra names that receivers of the create and update broadcasts must use.
     */
    companion object {
        const val ACTION_OBJECT_CREATED = "com.zendelix.sdk.action.OBJECT_CREATED"
        const val ACTION_OBJECT_UPDATED = "com.zendelix.sdk.action.OBJECT_UPDATED"
        const val EXTRA_TYPE = "type"
        const val EXTRA_LOCAL_ID = "localId"
        const val EXTRA_BACKEND_ID = "backendId"
    }
}
