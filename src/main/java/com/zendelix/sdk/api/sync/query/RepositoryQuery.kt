package com.zendelix.sdk.api.sync.query

import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery

/**
 * A query of a repository: at most [mCount] objects (-1: no limit) from [startIndex] on (-1: from
 * the first).
 */
abstract class RepositoryQuery(val mCount: Int, val startIndex: Int) {

    /**
     * This query, for the block of [count] objects that begins at [start].
     */
    abstract fun newBlockQuery(start: Int, count: Int): RepositoryQuery

    open fun asStoreQuery(): SyncEngineObjectStoreQuery.Builder =
        SyncEngineObjectStoreQuery.builder().count(mCount).startIndex(startIndex)
}
