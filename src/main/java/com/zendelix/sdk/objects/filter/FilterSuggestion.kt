package com.zendelix.sdk.objects.filter

/**
 * A filter that would narrow a result: [count] of its objects have the category [id].
 */
data class FilterSuggestion(val id: String, val title: String?, val count: Int)
