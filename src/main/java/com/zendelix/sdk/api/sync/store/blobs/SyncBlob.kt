/*
 * Carries a stored blob's id, key, optional JSON metadata, data URI and timestamp.
 */
package com.zendelix.sdk.api.sync.store.blobs

import com.fasterxml.jackson.databind.node.ObjectNode

class SyncBlob(val id: String, val key: String, val metadata: ObjectNode?, val dataUri: String, val timestamp: String)
