/*
 * Forwards debug and error messages to Android's Log under the caller's tag.
 */
package com.zendelix.sdk.logging

import android.util.Log

class Logger {

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
