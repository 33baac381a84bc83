/*
 * A queue entry of key and tag, equal only when both match.
 */
package com.zendelix.sdk.api.sync.store.queue

data class FifoQueueObject(val key: String, val tag: SyncEngineQueueStore.Tag)
