/*
 * Pairs a backend id with a timestamp string; equality compares both.
 */
package com.zendelix.sdk.api.sync.store.objects

data class ResultIdObject(val backendId: String, val timestamp: String)
