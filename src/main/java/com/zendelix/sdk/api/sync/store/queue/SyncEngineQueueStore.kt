package com.zendelix.sdk.api.sync.store.queue

/**
 * The FIFO queue of a sync engine store. Objects are queued under a key and a [Tag].
 */
interface SyncEngineQueueStore {

    enum class Tag {
        BEFORE_SYNC,
        AFTER_SYNC
    }

    fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean

    fun getObjectsFromQueue(tag: Tag): List<FifoQueueObject>

    fun removeObjectsFromQueue(key: String, tag: Tag): Boolean

    fun clearQueue(): Boolean
}
