package com.zendelix.sdk.api.sync.engine

/**
 * The object could not be synced; the sync goes on with the next one, and retries this one later
 * only when [retry] is set.
 */
class ContinueWithObjectError(val retry: Boolean) : SyncError()
