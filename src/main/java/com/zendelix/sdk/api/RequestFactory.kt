package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest

object RequestFactory {

    fun <T> createResultRequest(value: T): BaseRequest<T> = BaseRequest { value }

    fun <T> createResultRequest(exception: Exception): BaseRequest<T> = BaseRequest { throw exception }

    /**
     * Pages through ids in blocks of [count] (-1: all in one page), from [startIndex] on:
     * [idsLoader] loads the ids of the block at (start, count) and [loader] resolves them.
     */
    fun <T> createChainedPagerRequest(
        count: Int,
        loader: (List<String>) -> BaseRequest<List<T>>,
        startIndex: Int = 0,
        idsLoader: (Int, Int) -> BaseRequest<IdListResponse>
    ): PageableRequest<T> = PageableRequest(startIndex) { start ->
        val response = idsLoader(start, count).sync()
        val ids = response.ids ?: emptyList()
        val next = start + ids.size
        loader(ids).sync() to next.takeIf { ids.isNotEmpty() && next < response.fullCount }
    }
}
