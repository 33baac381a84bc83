/*
 * Holds a local id, timestamp string and JSON document; being a plain class, instances are equal
 * only when they are the same reference.
 */
package com.zendelix.sdk.api.sync.store.objects

import com.fasterxml.jackson.databind.node.ObjectNode

class SyncDatabaseObject(val localId: String, val timestamp: String, val json: ObjectNode)
