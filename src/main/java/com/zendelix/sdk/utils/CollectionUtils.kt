/*
 * Wraps one item in a read-only list or set, callable statically from Java.
 */
package com.zendelix.sdk.utils

object CollectionUtils {

    @JvmStatic
    fun <T> wrap(item: T): List<T> = listOf(item)

    @JvmStatic
    fun <T> wrapInSet(item: T): Set<T> = setOf(item)
}
