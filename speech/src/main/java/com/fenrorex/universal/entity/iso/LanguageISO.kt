// Part of the host library, which is not served; written here with only what this provider uses.
package com.fenrorex.universal.entity.iso

/** A language as a provider knows it: for provider 10, its app key and voice. */
class LanguageISO(val language: String, val voicer: String)
