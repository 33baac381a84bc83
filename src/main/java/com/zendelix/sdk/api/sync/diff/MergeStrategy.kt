package com.zendelix.sdk.api.sync.diff

/**
 * How concurrent local and server changes of a property are merged.
 */
enum class MergeStrategy {
    TAKE_NEWEST,
    ID_OBJECT_ARRAY_MERGE,
    SET_MERGE
}
