package com.zendelix.sdk.utils

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object TimestampUtils {

    private val FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * Now, in UTC with milliseconds, e.g. "2026-12-16T13:46:16.123Z", so that timestamps sort as
     * strings.
     */
    @JvmStatic
    fun iso8601Timestamp(): String = FORMATTER.format(Instant.now())
}

fun iso8601Timestamp(): String = TimestampUtils.iso8601Timestamp()
