/*
 * Turns the Result of each track server call into SyncData; a failure becomes a SyncError that
 * carries the exception. Created, updated and fetched tracks become ResultObjects holding their
 * json and server lastModifiedAt. Before that, create and update put back the images that
 * ImageUploadHelper held out of the upload. checkObjectBelongsToUser lets the sync skip another
 * user's track without retrying it.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.sync.engine.ContinueWithObjectError
import com.zendelix.sdk.api.sync.engine.DeleteResultObject
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Turns the results of the server calls into [SyncData]: their data, or a [SyncError].
 */
object RepositoryHelper {

    /**
     * An error result when the track's meta names another author than the user; else null.
     */
    fun Repository<*>.checkObjectBelongsToUser(track: Track): SyncData<ResultObject>? {
        // A track without meta, author or author id counts as the user's.
        val authorId = track.meta?.author?.id ?: return null
        if (authorId == oa.userId) return null
        syncLogger.e(RepositoryHelper::class.java.simpleName, "${type.identifier}: ${track.id} belongs to $authorId")
        return SyncData(null, ContinueWithObjectError(false))
    }

    /**
     * The ResultObject keeps the id the server returned, while handleUpdateObjectResult keeps the
     * id it was given.
     */
    fun Repository<*>.handleCreateObjectResult(imageUploadHelper: ImageUploadHelper, result: Result<Track>): SyncData<ResultObject> =
        result.map { resultObject(it.id, imageUploadHelper.restoreImages(it)) }.toSyncData()

    fun Repository<*>.handleUpdateObjectResult(id: String, imageUploadHelper: ImageUploadHelper, result: Result<Track>): SyncData<ResultObject> =
        result.map { resultObject(id, imageUploadHelper.restoreImages(it)) }.toSyncData()

    fun handleDeleteObjectResult(id: String, result: Result<Unit>): SyncData<DeleteResultObject> =
        result.map { DeleteResultObject(id) }.toSyncData()

    fun handleFetchAllIdsIdListAnswerResult(result: Result<List<ResultIdObject>>): SyncData<List<ResultIdObject>> =
        result.toSyncData()

    fun Repository<*>.handleFetchObjectsOoiListResult(result: Result<List<Track>>): SyncData<List<ResultObject>> =
        result.map { tracks -> tracks.map { resultObject(it.id, it) } }.toSyncData()

    /**
     * A missing lastModifiedAt becomes an empty timestamp string rather than null.
     */
    private fun Repository<*>.resultObject(id: String, track: Track) =
        ResultObject(id, dbJson.asJson(track), track.meta?.timestamp?.lastModifiedAt ?: "")

    /**
     * Success gives SyncData with data and no error; failure gives null data and a plain SyncError
     * with its cause.
     */
    private fun <T> Result<T>.toSyncData(): SyncData<T> =
        fold({ SyncData(it) }, { SyncData(null, SyncError(it)) })
}
