/*
 * An immutable pair of strings; data-class equality compares key and value.
 */
package com.zendelix.sdk.api.sync.store.keyvalue

data class KeyValuePair(val key: String, val value: String)
