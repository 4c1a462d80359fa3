// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.common

/**
 * PATH_CACHE falls back to the working directory "." when the property is absent.
 */
object Constant {
    /** The app's cache directory: Android sets java.io.tmpdir to it. */
    val PATH_CACHE: String = System.getProperty("java.io.tmpdir") ?: "."
}
