/*
 * Connects tracks to the sync engine: it queries and pages tracks, creates and updates them
 * locally with timestamps, and turns local track JSON into server create, update, delete and fetch
 * calls. Paged loading first fetches id blocks through loadIds and then resolves each block to
 * snippets or full tracks. Before each upload, the track's template is mapped to a backend id and
 * its path is prepared; if either cannot be resolved, the upload is reshaped or skipped. A
 * template whose related object is not yet on the server is left out of the upload and put back on
 * the server's response. Result handling is delegated to RepositoryHelper, and local writes go
 * through syncEngine followed by a broadcast.
 */
package com.zendelix.sdk.api.sync

import android.os.Bundle
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryHelper.checkObjectBelongsToUser
import com.zendelix.sdk.api.sync.RepositoryHelper.handleCreateObjectResult
import com.zendelix.sdk.api.sync.RepositoryHelper.handleDeleteObjectResult
import com.zendelix.sdk.api.sync.RepositoryHelper.handleFetchAllIdsIdListAnswerResult
import com.zendelix.sdk.api.sync.RepositoryHelper.handleFetchObjectsOoiListResult
import com.zendelix.sdk.api.sync.RepositoryHelper.handleUpdateObjectResult
import com.zendelix.sdk.api.sync.diff.MergeStrategy
import com.zendelix.sdk.api.sync.diff.SyncPatch
import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.TemplateMode
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.iso8601Timestamp
import com.zendelix.sdk.utils.extensions.safeBuilder
import com.zendelix.sdk.transform
import com.zendelix.sdk.chain

class TracksRepository(oa: OAX, syncLogger: Logger) :
    Repository<Track>(oa, Repository.Type.TRACKS, syncLogger) {
    /**
     * Result of template preparation: ooi is either a copy carrying the backend id (unsynced
     * false) or the untouched local template (unsynced true), which must be dropped from the
     * upload and restored on the response.
     */
    class TemplateSyncData(val ooi: RelatedOoi, val mode: TemplateMode, val unsynced: Boolean)

    /**
     * Loads the number of tracks matching the query.
     */
    fun loadTrackCount(query: TracksRepositoryQuery, cachingOptions: CachingOptions?): BaseRequest<Int> {
        /**
         * Counts the ids only and loads no tracks; a response with null ids gives 0.
         */
        return loadIds(query, cachingOptions).transform { response -> response.ids?.size ?: 0 }
    }

    @JvmOverloads
    fun loadTrackSnippets(query: TracksRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<TrackSnippet> {
        // Ids are fetched in blocks through newBlockQuery(start, count). Each block's ids are then
        // resolved to snippets; query.mCount is passed as the pager's count, and the first block
        // begins at query.startIndex (-1: at the first).
        return RequestFactory.createChainedPagerRequest(query.mCount, { ids -> oa.contents().loadTrackSnippets(ids, cachingOptions) }, maxOf(query.startIndex, 0))
        { start, count -> loadIds(query.newBlockQuery(start, count), cachingOptions) }
    }

    /**
     * Uses the same block-wise id paging as loadTrackSnippets, but each block resolves to full
     * Track objects; a startIndex of -1 is clamped to 0, and 10 stays 10.
     */
    @JvmOverloads
    fun loadTracks(query: TracksRepositoryQuery, cachingOptions: CachingOptions? = null): PageableRequest<Track> {
        return RequestFactory.createChainedPagerRequest(query.mCount, { ids -> oa.contents().loadTracks(ids, cachingOptions) }, maxOf(query.startIndex, 0))
        { start, count -> loadIds(query.newBlockQuery(start, count), cachingOptions) }
    }

    override val objectClass: Class<Track>
        get() = Track::class.java

    /**
     * Resolves the track's template to its backend id. Returns null if the track has no template
     * or the related local object no longer exists.
     */
    private fun prepareTrackTemplateDataForUpload(track: Track): TemplateSyncData? {
        // Both template and templateMode must be non-null, otherwise the track has no usable
        // template and the result is null.
        val (template, templateMode) = (track.template?.let { template -> track.templateMode?.let { templateMode -> Pair(template, templateMode) } }
                ?: return null)

        // mapLocalIdsToBackendIdsOrFail may return null or an empty list; either case leaves
        // relatedId null.
        val relatedId = RepositoryManager.instance(oa.context).mapLocalIdsToBackendIdsOrFail(listOf(template.id))
            ?.firstOrNull()

        if (relatedId == null) {
            val repositoryManager = RepositoryManager.instance(oa.context)
            val type = Repository.Type.fromId(track.template.id)

            // Only an id that Repository.Type.fromId recognises is checked for existence; a
            // missing object of that kind drops the template entirely.
            if (type != null && !repositoryManager.doesObjectExist(track.template.id)) {
                // It's a localId, but related object is not there anymore
                return null
            }

            // The related object exists, or its id is not recognised, but no backend id is known
            // yet, so the original template is kept and flagged unsynced.
            return TemplateSyncData(track.template, track.templateMode, true)
        }

        // Copies the template with its id swapped for the backend id, so the upload refers to the
        // server-side object.
        val ooi = template.newBuilder()
            .id(relatedId)
            .build()

        return TemplateSyncData(ooi, templateMode, false)
    }

    @WorkerThread
    override fun createObjectOnServer(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        val track = dbJson.fromJson(json, Track::class.java)
        // Unparsable, non-syncable or not-allowed tracks end with ContinueWithObjectError(false)
        // instead of a request.
        if (track == null || !SyncUtils.isSyncable(track) || !track.isAllowedToSync) {
            syncLogger.e(TracksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): track is not syncable: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // A non-null result from the ownership check is returned as is, so foreign tracks never
        // reach the upload.
        checkObjectBelongsToUser(track)?.let { return it }

        // Built before the upload copy because it supplies the primary image and images that the
        // copy sends.
        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, track)

        val preparedTemplate = prepareTrackTemplateDataForUpload(track)
        if (preparedTemplate != null && preparedTemplate.unsynced) {
            syncLogger.e(TracksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): related ooi is not synced yet - removing track.template for the upload, readding it afterwards")
        }

        // A null prepared path aborts the create with the same ContinueWithObjectError(false) as
        // an unsyncable track.
        val preparedPath = SyncUtils.preparePathForUpload(oa.context, track.path)
        if (preparedPath == null) {
            syncLogger.d(TracksRepository::class.java.simpleName, "${type.identifier}: createObjectOnServer(): track.path is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        // The server copy has no id and no local id; the local id travels only in
        // meta.externalInfo, and the path is marked modified.
        val localTrack = track
            .newBuilder()
            .id(null)
            .clearLocalId()
            .primaryImage(imageUploadHelper.getUploadPrimaryImage())
            .images(imageUploadHelper.getUploadImages())
            .template(if (preparedTemplate == null || preparedTemplate.unsynced) null else preparedTemplate.ooi)
            .templateMode(if (preparedTemplate == null || preparedTemplate.unsynced) null else preparedTemplate.mode)
            .path(preparedPath.newBuilder().isModified(true).build())
            .meta(track.meta.safeBuilder().externalInfo(IdObject.builder().id(track.getLocalId()).build()).build())
            .build()

        val module = oa.communityX().synchronization()
        var result = module.createTrack(SyncUtils.asUploadJson(localTrack)).syncResult()

        // Re-attaches the local template and mode to a successful response, so the stored track
        // keeps its reference although the server never saw it.
        if (preparedTemplate != null && preparedTemplate.unsynced) {
            // Should be readded now
            result = result.map { response ->
                response.newBuilder()
                    .template(preparedTemplate.ooi)
                    .templateMode(preparedTemplate.mode)
                    .build()
            }
        }

        // Mapping the server response to a ResultObject, including image handling, happens in
        // RepositoryHelper.
        return handleCreateObjectResult(imageUploadHelper, result)
    }

    /**
     * Delegates unchanged to createObjectOnServer.
     */
    @WorkerThread
    fun createTrackOnServerForWearOS(json: ObjectNode, timestamp: String): SyncData<ResultObject> {
        return createObjectOnServer(json, timestamp)
    }

    /**
     * Follows the same steps as create, but keeps the backend id in the upload. It does not mark
     * the path as modified, clears meta.externalInfo and runs no ownership check; the patches and
     * timestamp are not read.
     */
    @WorkerThread
    override fun updateObjectOnServer(id: String, json: ObjectNode, patches: List<SyncPatch>, timestamp: String): SyncData<ResultObject> {
        val track = dbJson.fromJson(json, Track::class.java)
        if (track == null || !SyncUtils.isSyncable(track) || !track.isAllowedToSync) {
            syncLogger.d(TracksRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(id=$id): track is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val imageUploadHelper = ImageUploadHelper.createBlocking(oa.context, track)

        val preparedTemplate = prepareTrackTemplateDataForUpload(track)
        if (preparedTemplate != null && preparedTemplate.unsynced) {
            syncLogger.e(TracksRepository::class.java.simpleName, "${type.identifier}: updateObjectOnServer(): related ooi is not synced yet - removing track.template for the upload, readding it afterwards")
        }

        val preparedPath = SyncUtils.preparePathForUpload(oa.context, track.path)
        if (preparedPath == null) {
            syncLogger.d(TracksRepository::class.java.simpleName, "${type.identifier}:  updateObjectOnServer(id=$id): track.path is not valid: $json")
            return SyncData(null, ContinueWithObjectError(false))
        }

        val localTrack = track
            .newBuilder()
            .clearLocalId()
            .primaryImage(imageUploadHelper.getUploadPrimaryImage())
            .images(imageUploadHelper.getUploadImages())
            .template(if (preparedTemplate == null || preparedTemplate.unsynced) null else preparedTemplate.ooi)
            .templateMode(if (preparedTemplate == null || preparedTemplate.unsynced) null else preparedTemplate.mode)
            .path(preparedPath)
            .meta(track.meta.safeBuilder().externalInfo(null).build())
            .build()

        val module = oa.communityX().synchronization()
        var result = module.updateTrack(id, SyncUtils.asUploadJson(localTrack)).syncResult()

        if (preparedTemplate != null && preparedTemplate.unsynced) {
            // Should be readded now
            result = result.map { response ->
                response.newBuilder()
                    .template(preparedTemplate.ooi)
                    .templateMode(preparedTemplate.mode)
                    .build()
            }
        }

        return handleUpdateObjectResult(id, imageUploadHelper, result)
    }

    /**
     * Deletes by backend id only; the local JSON is not read.
     */
    @WorkerThread
    override fun deleteObjectOnServer(id: String, json: ObjectNode): SyncData<DeleteResultObject> {
        val module = oa.communityX().synchronization()
        val result = module.deleteTrack(id).syncResult()
        return handleDeleteObjectResult(id, result)
    }

    /**
     * Loads all track ids from the server and converts the id list answer through
     * RepositoryHelper.
     */
    @WorkerThread
    override fun fetchAllIds(): SyncData<List<ResultIdObject>> {
        val module = oa.communityX().synchronization()
        val result = module.loadTrackIds().syncResult()
        return handleFetchAllIdsIdListAnswerResult(result)
    }

    /**
     * Fetches full tracks for the given backend ids in one request.
     */
    @WorkerThread
    override fun fetchObjectsFromServer(ids: List<String>): SyncData<List<ResultObject>> {
        val module = oa.communityX().synchronization()
        val result = module.loadTracks(ids).syncResult()
        return handleFetchObjectsOoiListResult(result)
    }

    @WorkerThread
    override fun generateSuggestions(response: IdListResponse, repositoryQuery: RepositoryQuery): List<FilterSuggestion> {
        return FilterSuggestionGenerator
            .generateCategorySuggestions(syncEngine, response, repositoryQuery)
    }

    /**
     * Path and both GeoJSON fields are replaced wholesale by the newest version; images merge per
     * id object, and labels and waypoints merge as sets.
     */
    override fun mergeStrategies(): Map<String, MergeStrategy> {
        return mapOf(
            "path" to MergeStrategy.TAKE_NEWEST,
            "geoJson" to MergeStrategy.TAKE_NEWEST,
            "rawGeoJson" to MergeStrategy.TAKE_NEWEST,
            "images" to MergeStrategy.ID_OBJECT_ARRAY_MERGE,
            "labels" to MergeStrategy.SET_MERGE,
            "waypoints" to MergeStrategy.SET_MERGE
        )
    }

    /**
     * Does nothing with the queued objects and reports no error.
     */
    override fun handleQueue(syncOrder: SyncEngineQueueStore.Tag, key: String, objects: List<ObjectNode>): SyncError? {
        return null
    }

    /**
     * The sync engine receives 25 as the batch size for this repository.
     */
    override fun objectsBatchSize(): Int = BATCH_SIZE

    override fun updateBlocking(item: Track): Track? {
        // Items without a local id are not stored in the engine, so they cannot be updated and
        // null is returned.
        val localId = item.getLocalId() ?: return null

        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Keeps an existing createdAt, or fills it with now if it is missing, and always sets
        // lastModifiedAt to now.
        val updatedItem = item.newBuilder()
            .meta(
                item.meta.safeBuilder()
                    .timestamp(
                        item.meta?.timestamp.safeBuilder()
                            .createdAt(item.meta?.timestamp?.createdAt ?: iso8601Timestamp())
                            .lastModifiedAt(iso8601Timestamp())
                            .build()
                    )
                    .build()
            )
            .build()
        val json = dbJson.asJson(updatedItem)
        val snippetJson = dbJson.asSnippetJson(updatedItem)
        // A null result from the engine skips the broadcast, and null is returned.
        val resultJson = syncEngine.update(localId, json, snippetJson)

        val updatedResultItem = resultJson?.let { dbJson.fromJson(it, Track::class.java) }
        updatedResultItem?.let {
            sendUpdateBroadcast(it.getLocalId(), it.getBackendId())
        }
        return updatedResultItem
    }

    override fun createBlocking(item: Track): Track? {
        if (!SyncUtils.isSyncable(item)) {
            return null
        }

        // Any other timestamp fields of the item are kept; only createdAt and lastModifiedAt are
        // overwritten below.
        val timestamp = item.meta?.timestamp.safeBuilder()

        // One value serves as createdAt and lastModifiedAt and is also passed to
        // syncEngine.create, so all three agree.
        val creationDate = iso8601Timestamp()

        val preparedItem = item.newBuilder()
            .meta(
                item.meta
                    .safeBuilder()
                    .timestamp(
                        timestamp.createdAt(creationDate)
                            .lastModifiedAt(creationDate)
                            .build()
                    )
                    .build()
            )
            .build()

        val json = dbJson.asJson(preparedItem)
        val snippetJson = dbJson.asSnippetJson(preparedItem)
        val resultJson = syncEngine.create(null, json, snippetJson, creationDate)
        val createdItem = resultJson?.let { dbJson.fromJson(it, Track::class.java) }
        // The cached ids are refreshed before the create broadcast, and only when the engine
        // returned the stored JSON.
        createdItem?.let {
            refreshCachedIds()
            sendCreateBroadcast(it.getLocalId(), it.getBackendId())
        }
        return createdItem
    }

    override fun newItem(args: Bundle?): Track {
        // A missing bundle or key falls back to DEFAULT_CATEGORY_ID and an empty title; the track
        // title itself stays null without ARG_TITLE.
        val categoryId = args?.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) ?: DEFAULT_CATEGORY_ID
        val categoryTitle = args?.getString(ARG_CATEGORY_TITLE, "") ?: ""

        // The generated id serves as both id and localId until a backend id replaces the id after
        // sync.
        val localId = SyncEngine.generateId(type)
        val newItemBuilder = Track.builder()
            .id(localId)
            .localId(localId)
            .title(args?.getString(ARG_TITLE))
            .category(
                Category.builder()
                    .id(categoryId)
                    .title(categoryTitle)
                    .ooiType(OoiType.TRACK)
                    .build()
            )
            .meta(
                Meta.builder()
                    .workflow(Meta.WorkflowState.NEW)
                    .build()
            )

        // isAllowedToSync is set only when the key is present, so otherwise the builder's default
        // applies.
        if (args != null && args.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
            newItemBuilder.isAllowedToSync(args.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true))
        }

        return newItemBuilder.build()
    }

    /**
     * Set every track's 'allowedToSync' value to true, except for objects with the ids provided.
     */
    @AnyThread
    fun setAllAllowedToSyncExcept(vararg ids: String): BaseRequest<Unit> {
        // Selects stored tracks whose json.isAllowedToSync is false, excluding any whose localId
        // or backendId is among ids.
        val trackObjects = syncEngine.query(
            SyncEngineObjectStoreQuery.builder()
                .falseBooleanProperties(setOf("json.isAllowedToSync"))
                .noneOfStringProperties(
                    buildMap {
                        // With no ids the map stays empty and nothing is excluded; with ids "a"
                        // and "b", any track whose local or backend id is "a" or "b" is skipped.
                        setOf(*ids).let { identifiers ->
                            if (identifiers.isNotEmpty()) {
                                put("localId", identifiers)
                                put("backendId", identifiers)
                            }
                        }
                    }
                )
                .build()
        )

        // Each match is loaded again by local id; already-allowed tracks pass through unchanged,
        // and the others are updated with isAllowedToSync true.
        val requests = trackObjects.map { result ->
            val localId = result.getString("localId")
            load(localId).chain { track ->
                if (track.isAllowedToSync) return@chain RequestFactory.createResultRequest(track)

                return@chain update(track.newBuilder().isAllowedToSync(true).build())
                    ?: RequestFactory.createResultRequest(ApiException("setAllAllowedToSyncExcept(): update() returned null"))
            }
        }

        // The per-track requests are combined through oa.util().iterative into one
        // BaseRequest<Unit>.
        return oa.util().iterative(requests)
    }

    companion object {
        private const val BATCH_SIZE = 25

        /**
         * Used by newItem when the bundle gives no category id.
         */
        const val DEFAULT_CATEGORY_ID = "5643"
        /**
         * Bundle keys read by newItem; ARG_IS_ALLOWED_TO_SYNC is applied only when present.
         */
        const val ARG_CATEGORY_ID = "category_id"
        const val ARG_CATEGORY_TITLE = "category_title"
        const val ARG_TITLE = "title"
        const val ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync"
    }
}
