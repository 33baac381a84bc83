package com.zendelix.sdk.api.sync.engine

/**
 * The result of a server call of the sync: its data, or the error that stopped it.
 */
class SyncData<T>(val data: T?, val error: SyncError? = null)
