package com.zendelix.sdk.api.sync.query

/**
 * A query of tracks, optionally only of the given categories.
 */
class TracksRepositoryQuery @JvmOverloads constructor(
    mCount: Int = -1,
    startIndex: Int = -1,
    val categoryIds: Set<String> = emptySet()
) : RepositoryQuery(mCount, startIndex) {

    override fun newBlockQuery(start: Int, count: Int) = TracksRepositoryQuery(count, start, categoryIds)

    override fun asStoreQuery() = super.asStoreQuery().anyOfStringProperties(mapOf("json.category.id" to categoryIds))
}
