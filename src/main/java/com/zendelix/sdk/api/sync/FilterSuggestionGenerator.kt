/*
 * Suggests category filters from the objects of one id-list response. The sync engine is queried
 * for the category id and title of the response's local ids. Objects without a category, or whose
 * category the tracks query already filters by, are dropped. The rest become one suggestion per
 * category, counted by objects.
 */
package com.zendelix.sdk.api.sync

import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.objects.filter.FilterSuggestion

object FilterSuggestionGenerator {

    private const val CATEGORY_ID = "json.category.id"
    private const val CATEGORY_TITLE = "json.category.title"

    /**
     * The categories of the response's objects, most frequent first, less those the query already
     * filters by.
     */
    fun generateCategorySuggestions(syncEngine: SyncEngine, response: IdListResponse, query: RepositoryQuery): List<FilterSuggestion> {
        val ids = response.ids?.toSet()
        // An empty id filter would match every object.
        if (ids.isNullOrEmpty()) return emptyList()
        // Only a TracksRepositoryQuery carries category ids; any other query excludes no category.
        val filteredIds = (query as? TracksRepositoryQuery)?.categoryIds ?: emptySet()

        val results = syncEngine.query(
            SyncEngineObjectStoreQuery.builder()
                .anyOfStringProperties(mapOf("localId" to ids))
                .selectedStringProperties(setOf(CATEGORY_ID, CATEGORY_TITLE))
                .build()
        )

        return results
            .filter { it.getString(CATEGORY_ID) != null && it.getString(CATEGORY_ID) !in filteredIds }
            .groupBy { it.getString(CATEGORY_ID) }
            .map { (id, categoryResults) -> FilterSuggestion(id, categoryResults.first().getString(CATEGORY_TITLE), categoryResults.size) }
            .sortedByDescending { it.count }
    }
}
