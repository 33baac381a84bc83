package com.zendelix.sdk.api

/**
 * A page of ids out of a result of fullCount ids.
 */
interface IdListResponse {

    val ids: List<String>?

    val fullCount: Int

    class Simple(elements: List<String>, val offset: Int, val count: Int, override val fullCount: Int) : IdListResponse {
        override val ids: List<String> = elements
    }
}
