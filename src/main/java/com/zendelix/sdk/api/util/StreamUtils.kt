/*
 * Copies all remaining input bytes to output; neither stream is closed.
 */
package com.zendelix.sdk.api.util

import java.io.InputStream
import java.io.OutputStream

object StreamUtils {

    @JvmStatic
    fun copyStream(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }
}
