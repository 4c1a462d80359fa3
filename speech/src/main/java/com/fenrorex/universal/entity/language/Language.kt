// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.entity.language

/**
 * As a data class, two Language values are equal when their ids match.
 */
data class Language(val id: Int)
