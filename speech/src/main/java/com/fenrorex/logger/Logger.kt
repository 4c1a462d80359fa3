// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.logger

import android.util.Log

object Logger {
    /**
     * All messages share one tag, so callers put their own prefix into the message.
     */
    private const val TAG = "fenrorex"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
