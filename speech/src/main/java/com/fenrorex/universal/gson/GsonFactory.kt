// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.gson

import com.google.gson.Gson

object GsonFactory {
    /**
     * A single Gson instance is shared by every caller; Gson instances are safe to reuse across
     * threads.
     */
    private val gson = Gson()

    fun getGson(): Gson = gson
}
