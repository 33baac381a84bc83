/*
 * Loads tracks or track snippets from the local tracks store by local id and turns their stored
 * json into objects. Both public methods go through load, which calls the store method that
 * matches the class. Entries whose json does not convert to the class are dropped, so the result
 * can be shorter than ids.
 */
package com.zendelix.sdk.api.contents

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.store.SyncEngineStore
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Loads contents by their local ids, in the order given.
 */
class ContentsModule(private val oa: OAX) {

    fun loadTracks(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<Track>> =
        load(ids, Track::class.java, SyncEngineStore::getObjectsByLocalIds)

    fun loadTrackSnippets(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<TrackSnippet>> =
        load(ids, TrackSnippet::class.java, SyncEngineStore::getSnippetObjectsByLocalIds)

    private fun <T> load(
        ids: List<String>,
        objectClass: Class<T>,
        objects: SyncEngineStore.(List<String>, Boolean) -> List<SyncDatabaseObject>
    ): BaseRequest<List<T>> = BaseRequest {
        // The store reads every object for an empty id list.
        if (ids.isEmpty()) return@BaseRequest emptyList()
        // instance throws IllegalStateException when no OAX was created for this application.
        val tracks = RepositoryManager.instance(oa.context).tracks()
        tracks.syncEngine.store.objects(ids, false).mapNotNull { tracks.dbJson.fromJson(it.json, objectClass) }
    }
}
