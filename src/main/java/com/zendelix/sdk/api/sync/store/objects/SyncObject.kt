package com.zendelix.sdk.api.sync.store.objects

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * A stored sync object with its local and (when synced) server versions.
 */
class SyncObject(
    val backendId: String,
    val localId: String,
    val parentId: String?,
    val json: ObjectNode,
    val timestamp: String,
    val _serverJson: ObjectNode?,
    val _serverTimestamp: String?,
    val state: State
) {
    enum class State(val rawValue: String) {
        NEW("new"),
        UPDATED("updated"),
        SYNCED("synced"),
        DELETED("deleted");

        companion object {
            /**
             * A missing or unknown value counts as NEW.
             */
            fun fromValue(value: String?): State = entries.firstOrNull { it.rawValue == value } ?: NEW
        }
    }
}
