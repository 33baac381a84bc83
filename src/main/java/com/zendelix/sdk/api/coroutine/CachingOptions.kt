package com.zendelix.sdk.api.coroutine

/**
 * How a load may use cached answers. The local store answers every load, so no option is read.
 */
class CachingOptions
