/*
 * Describes an object-store query as one immutable data class whose filter groups, selections,
 * ordering and paging all start unset, plus a Builder that produces modified copies. A builder
 * starts either from the defaults via builder() or from an existing query via newBuilder(); every
 * setter replaces exactly one field through the data-class copy and returns the same builder, and
 * build() hands back the current query. Because copy is shallow, the maps, sets and Pairs passed
 * in are held by reference, not duplicated. Equality and hashing come from the data class, so
 * queries with the same field values are equal, and an empty map differs from null.
 */
package com.zendelix.sdk.api.sync.store.objects

import androidx.core.util.Pair
import com.zendelix.sdk.objects.geo.BoundingBox

/**
 * A query on the sync objects of a store. Every filter group that is set narrows the result; a
 * property is a key path into the stored document, such as "json.category.id". The pairs of the
 * regex and contained-in groups carry an optional field name of the array's elements first. A
 * count or startIndex of -1 is not set.
 */
data class SyncEngineObjectStoreQuery(
    val containedInBoundingBoxProperties: Map<String, BoundingBox>? = null,
    val intersectBoundingBoxProperties: Map<String, BoundingBox>? = null,
    val regexProperties: Map<String, Pair<String?, String>>? = null,
    val equalStringProperties: Map<String, String>? = null,
    val equalDoubleProperties: Map<String, Double>? = null,
    val equalIntegerProperties: Map<String, Int>? = null,
    val equalLongProperties: Map<String, Long>? = null,
    val notEqualStringProperties: Map<String, String>? = null,
    val notEqualDoubleProperties: Map<String, Double>? = null,
    val notEqualIntegerProperties: Map<String, Int>? = null,
    val notEqualLongProperties: Map<String, Long>? = null,
    val trueBooleanProperties: Set<String>? = null,
    val falseBooleanProperties: Set<String>? = null,
    val nullOrMissingProperties: Set<String>? = null,
    val notNullOrMissingProperties: Set<String>? = null,
    val anyOfStringProperties: Map<String, Set<String>>? = null,
    val anyOfDoubleProperties: Map<String, Set<Double>>? = null,
    val anyOfIntegerProperties: Map<String, Set<Int>>? = null,
    val anyOfLongProperties: Map<String, Set<Long>>? = null,
    val noneOfStringProperties: Map<String, Set<String>>? = null,
    val noneOfDoubleProperties: Map<String, Set<Double>>? = null,
    val noneOfIntegerProperties: Map<String, Set<Int>>? = null,
    val noneOfLongProperties: Map<String, Set<Long>>? = null,
    val greaterThanDoubleProperties: Map<String, Double>? = null,
    val greaterThanIntegerProperties: Map<String, Int>? = null,
    val greaterThanLongProperties: Map<String, Long>? = null,
    val lessThanDoubleProperties: Map<String, Double>? = null,
    val lessThanIntegerProperties: Map<String, Int>? = null,
    val lessThanLongProperties: Map<String, Long>? = null,
    val containedInStringProperties: Map<String, Pair<String?, List<String>>>? = null,
    val containedInDoubleProperties: Map<String, Pair<String?, List<Double>>>? = null,
    val containedInIntegerProperties: Map<String, Pair<String?, List<Int>>>? = null,
    val containedInLongProperties: Map<String, Pair<String?, List<Long>>>? = null,
    val notContainedInStringProperties: Map<String, Pair<String?, List<String>>>? = null,
    val notContainedInDoubleProperties: Map<String, Pair<String?, List<Double>>>? = null,
    val notContainedInIntegerProperties: Map<String, Pair<String?, List<Int>>>? = null,
    val notContainedInLongProperties: Map<String, Pair<String?, List<Long>>>? = null,
    val anyContainedInStringProperties: Map<String, Pair<String?, List<String>>>? = null,
    val anyContainedInDoubleProperties: Map<String, Pair<String?, List<Double>>>? = null,
    val anyContainedInIntegerProperties: Map<String, Pair<String?, List<Int>>>? = null,
    val anyContainedInLongProperties: Map<String, Pair<String?, List<Long>>>? = null,
    val allowDeletedObjects: Boolean = false,
    val selectedStringProperties: Set<String>? = null,
    val selectedDoubleProperties: Set<String>? = null,
    val selectedIntegerProperties: Set<String>? = null,
    val selectedLongProperties: Set<String>? = null,
    val orderingProperty: String? = null,
    val isOrderingLowercase: Boolean = false,
    val isOrderingDescending: Boolean = false,
    val count: Int = -1,
    val startIndex: Int = -1
) {
    // Seeds a builder with this query; since the data class holds only vals, edits made through
    // the builder produce new instances and leave this query as it was.
    fun newBuilder() = Builder(this)

    // Holds a var pointing at an immutable query and swaps it for a one-field copy on each call,
    // with apply returning this builder for chaining. The internal constructor limits direct
    // construction to this module; other callers go through builder() or newBuilder().
    class Builder internal constructor(private var query: SyncEngineObjectStoreQuery) {
        // Passing null clears this group again, since null is also its default; the intersect
        // group is a separate field and stays as it was.
        fun containedInBoundingBoxProperties(value: Map<String, BoundingBox>?) = apply { query = query.copy(containedInBoundingBoxProperties = value) }
        fun intersectBoundingBoxProperties(value: Map<String, BoundingBox>?) = apply { query = query.copy(intersectBoundingBoxProperties = value) }
        // Each value is an androidx Pair whose first slot may be null and whose second slot is a
        // non-null String; a map holds one entry per path, so a second pattern for the same path
        // replaces the first.
        fun regexProperties(value: Map<String, Pair<String?, String>>?) = apply { query = query.copy(regexProperties = value) }
        // Equality filters are split by value type: a path compared with 2 as an Int belongs in
        // equalIntegerProperties, while 2L goes to equalLongProperties and 2.0 to
        // equalDoubleProperties; each call replaces that type's whole map.
        fun equalStringProperties(value: Map<String, String>?) = apply { query = query.copy(equalStringProperties = value) }
        fun equalDoubleProperties(value: Map<String, Double>?) = apply { query = query.copy(equalDoubleProperties = value) }
        fun equalIntegerProperties(value: Map<String, Int>?) = apply { query = query.copy(equalIntegerProperties = value) }
        fun equalLongProperties(value: Map<String, Long>?) = apply { query = query.copy(equalLongProperties = value) }
        fun notEqualStringProperties(value: Map<String, String>?) = apply { query = query.copy(notEqualStringProperties = value) }
        fun notEqualDoubleProperties(value: Map<String, Double>?) = apply { query = query.copy(notEqualDoubleProperties = value) }
        fun notEqualIntegerProperties(value: Map<String, Int>?) = apply { query = query.copy(notEqualIntegerProperties = value) }
        fun notEqualLongProperties(value: Map<String, Long>?) = apply { query = query.copy(notEqualLongProperties = value) }
        // Boolean filters are sets of paths rather than maps, so a listed path carries no value of
        // its own.
        fun trueBooleanProperties(value: Set<String>?) = apply { query = query.copy(trueBooleanProperties = value) }
        fun falseBooleanProperties(value: Set<String>?) = apply { query = query.copy(falseBooleanProperties = value) }
        // Also a set of paths; this group and notNullOrMissingProperties are independent fields,
        // each set on its own.
        fun nullOrMissingProperties(value: Set<String>?) = apply { query = query.copy(nullOrMissingProperties = value) }
        fun notNullOrMissingProperties(value: Set<String>?) = apply { query = query.copy(notNullOrMissingProperties = value) }
        // Each path maps to a Set of values, so duplicates in the caller's input collapse; the
        // noneOf groups take the same shape.
        fun anyOfStringProperties(value: Map<String, Set<String>>?) = apply { query = query.copy(anyOfStringProperties = value) }
        fun anyOfDoubleProperties(value: Map<String, Set<Double>>?) = apply { query = query.copy(anyOfDoubleProperties = value) }
        fun anyOfIntegerProperties(value: Map<String, Set<Int>>?) = apply { query = query.copy(anyOfIntegerProperties = value) }
        fun anyOfLongProperties(value: Map<String, Set<Long>>?) = apply { query = query.copy(anyOfLongProperties = value) }
        fun noneOfStringProperties(value: Map<String, Set<String>>?) = apply { query = query.copy(noneOfStringProperties = value) }
        fun noneOfDoubleProperties(value: Map<String, Set<Double>>?) = apply { query = query.copy(noneOfDoubleProperties = value) }
        fun noneOfIntegerProperties(value: Map<String, Set<Int>>?) = apply { query = query.copy(noneOfIntegerProperties = value) }
        fun noneOfLongProperties(value: Map<String, Set<Long>>?) = apply { query = query.copy(noneOfLongProperties = value) }
        // Each comparison map holds one threshold per path; a lower and an upper bound on one path
        // go into the greaterThan and lessThan maps of the same value type.
        fun greaterThanDoubleProperties(value: Map<String, Double>?) = apply { query = query.copy(greaterThanDoubleProperties = value) }
        fun greaterThanIntegerProperties(value: Map<String, Int>?) = apply { query = query.copy(greaterThanIntegerProperties = value) }
        fun greaterThanLongProperties(value: Map<String, Long>?) = apply { query = query.copy(greaterThanLongProperties = value) }
        fun lessThanDoubleProperties(value: Map<String, Double>?) = apply { query = query.copy(lessThanDoubleProperties = value) }
        fun lessThanIntegerProperties(value: Map<String, Int>?) = apply { query = query.copy(lessThanIntegerProperties = value) }
        fun lessThanLongProperties(value: Map<String, Long>?) = apply { query = query.copy(lessThanLongProperties = value) }
        // The contained-in groups pair an optional element field name with a List, so values keep
        // their order and may repeat, unlike the Set used by the anyOf groups.
        fun containedInStringProperties(value: Map<String, Pair<String?, List<String>>>?) = apply { query = query.copy(containedInStringProperties = value) }
        fun containedInDoubleProperties(value: Map<String, Pair<String?, List<Double>>>?) = apply { query = query.copy(containedInDoubleProperties = value) }
        fun containedInIntegerProperties(value: Map<String, Pair<String?, List<Int>>>?) = apply { query = query.copy(containedInIntegerProperties = value) }
        fun containedInLongProperties(value: Map<String, Pair<String?, List<Long>>>?) = apply { query = query.copy(containedInLongProperties = value) }
        fun notContainedInStringProperties(value: Map<String, Pair<String?, List<String>>>?) = apply { query = query.copy(notContainedInStringProperties = value) }
        fun notContainedInDoubleProperties(value: Map<String, Pair<String?, List<Double>>>?) = apply { query = query.copy(notContainedInDoubleProperties = value) }
        fun notContainedInIntegerProperties(value: Map<String, Pair<String?, List<Int>>>?) = apply { query = query.copy(notContainedInIntegerProperties = value) }
        fun notContainedInLongProperties(value: Map<String, Pair<String?, List<Long>>>?) = apply { query = query.copy(notContainedInLongProperties = value) }
        fun anyContainedInStringProperties(value: Map<String, Pair<String?, List<String>>>?) = apply { query = query.copy(anyContainedInStringProperties = value) }
        fun anyContainedInDoubleProperties(value: Map<String, Pair<String?, List<Double>>>?) = apply { query = query.copy(anyContainedInDoubleProperties = value) }
        fun anyContainedInIntegerProperties(value: Map<String, Pair<String?, List<Int>>>?) = apply { query = query.copy(anyContainedInIntegerProperties = value) }
        fun anyContainedInLongProperties(value: Map<String, Pair<String?, List<Long>>>?) = apply { query = query.copy(anyContainedInLongProperties = value) }
        // A plain Boolean, false by default, so unlike the nullable groups it cannot be cleared to
        // null.
        fun allowDeletedObjects(value: Boolean) = apply { query = query.copy(allowDeletedObjects = value) }
        // Selected paths are split by value type in the same way as the filter groups.
        fun selectedStringProperties(value: Set<String>?) = apply { query = query.copy(selectedStringProperties = value) }
        fun selectedDoubleProperties(value: Set<String>?) = apply { query = query.copy(selectedDoubleProperties = value) }
        fun selectedIntegerProperties(value: Set<String>?) = apply { query = query.copy(selectedIntegerProperties = value) }
        fun selectedLongProperties(value: Set<String>?) = apply { query = query.copy(selectedLongProperties = value) }
        // Null by default; the two ordering flags are stored whether or not a property is set.
        fun orderingProperty(value: String?) = apply { query = query.copy(orderingProperty = value) }
        // The setter's name drops the is prefix of the field it writes: orderingLowercase(true)
        // sets isOrderingLowercase.
        fun orderingLowercase(value: Boolean) = apply { query = query.copy(isOrderingLowercase = value) }
        fun orderingDescending(value: Boolean) = apply { query = query.copy(isOrderingDescending = value) }
        // Stored as given: count(10).startIndex(20) sets both Ints and leaves every filter
        // unchanged.
        fun count(value: Int) = apply { query = query.copy(count = value) }
        fun startIndex(value: Int) = apply { query = query.copy(startIndex = value) }
        // Returns the builder's current query; later setter calls assign a new copy to the
        // builder's own reference, so a query already returned is not altered by them.
        fun build() = query
    }

    // Starts from the defaults: every filter and selection group null, allowDeletedObjects and
    // both ordering flags false, no ordering property, count and startIndex -1.
    companion object {
        /**
         * Lets Java call SyncEngineObjectStoreQuery.builder() without going through Companion.
         */
        @JvmStatic
        fun builder() = Builder(SyncEngineObjectStoreQuery())
    }
}
