package com.zendelix.sdk.api.sync.store.queue

/**
 * The stored queue, oldest object first.
 */
class FifoQueue(val objects: MutableList<FifoQueueObject>)
