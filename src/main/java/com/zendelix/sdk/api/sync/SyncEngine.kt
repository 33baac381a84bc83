package com.zendelix.sdk.api.sync

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.api.sync.store.SyncEngineStore
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.utils.iso8601Timestamp
import java.util.UUID

/**
 * Keeps the objects of one repository type in their own local store.
 */
class SyncEngine(context: Context, type: Repository.Type) {

    /**
     * Offline images of earlier versions are moved to blobs once, when the store opens.
     */
    val store: SyncEngineStore = CouchbaseStore(context, type.identifier)
        .apply { migrateOfflineImagesToBlobs(IMAGES_KEY) }

    /**
     * Stores a new object under the local id its json carries; its backend id is the local id
     * until the server assigns one. Returns the stored json, or null.
     */
    fun create(parentId: String?, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): ObjectNode? {
        val localId = json.path("localId").textValue() ?: return null
        if (!store.addObject(localId, localId, parentId, json, snippetJson, timestamp)) return null
        return stored(localId)
    }

    /**
     * Stores the changed json of an object. Returns the stored json, or null.
     */
    fun update(localId: String, json: ObjectNode, snippetJson: ObjectNode?): ObjectNode? {
        if (!store.updateObject(localId, json, snippetJson, iso8601Timestamp())) return null
        return stored(localId)
    }

    fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult> = store.query(query)

    private fun stored(localId: String) = store.getObjectsByLocalIds(listOf(localId), false).firstOrNull()?.json

    companion object {
        const val IMAGES_KEY = "images"

        @JvmStatic
        fun generateId(type: Repository.Type): String = type.localIdPrefix + UUID.randomUUID()
    }
}
