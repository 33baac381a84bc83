package com.zendelix.sdk.api.sync.store.images

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * A media document: its json and the URI of its data file.
 */
class SyncMedia(
    val type: Type,
    val backendId: String,
    val localId: String,
    val parentId: String?,
    val json: ObjectNode,
    val dataUri: String,
    val timestamp: String,
    val state: State
) {
    /**
     * Media types by their stored "type" value. "sync_data_image" is not one of them: that is the
     * legacy offline image, which the store migrates to blobs.
     */
    enum class Type(val rawValue: String) {
        IMAGE("sync_media_image");

        companion object {
            fun from(value: String?): Type? = entries.firstOrNull { it.rawValue == value }

            fun allRawValues(): List<String> = entries.map { it.rawValue }
        }
    }

    enum class State(val rawValue: String) {
        NEW("new"),
        SYNCED("synced");

        companion object {
            /**
             * A missing or unknown value counts as NEW.
             */
            fun from(value: String?): State = entries.firstOrNull { it.rawValue == value } ?: NEW
        }
    }
}
