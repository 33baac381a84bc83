/*
 * Exception that the SDK's requests throw for a non-2xx server answer or a missing stored object.
 */
package com.zendelix.sdk.api

class ApiException(message: String) : Exception(message)
