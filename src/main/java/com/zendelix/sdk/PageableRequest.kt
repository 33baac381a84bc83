package com.zendelix.sdk

/**
 * A request for the page that begins at [start]. Once it ran, [next] gives the request for the
 * following page, or null after the last page.
 */
class PageableRequest<T>(private val start: Int, private val pageLoader: (Int) -> Pair<List<T>, Int?>) : BaseRequest<List<T>> {

    private var nextStart: Int? = null

    override fun sync(): List<T> {
        val (page, next) = pageLoader(start)
        nextStart = next
        return page
    }

    fun next(): PageableRequest<T>? = nextStart?.let { PageableRequest(it, pageLoader) }
}
