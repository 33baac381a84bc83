/*
 * Base error of a sync server call, with its causing exception when one exists.
 */
package com.zendelix.sdk.api.sync.engine

open class SyncError(val cause: Throwable? = null)
