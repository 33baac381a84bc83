/*
 * A null receiver yields an empty builder; otherwise the builder is seeded from the value.
 */
package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.ooi.Meta

fun Meta?.safeBuilder(): Meta.Builder = this?.newBuilder() ?: Meta.builder()

fun Meta.Timestamp?.safeBuilder(): Meta.Timestamp.Builder = this?.newBuilder() ?: Meta.Timestamp.builder()
