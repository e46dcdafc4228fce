/*
 * Holds one suggested reply; only text is non-nullable, and every field defaults to an empty
 * string.
 */
package com.raldalix.app.data

data class SuggestionOption(
    val text: String = "",
    val vibe: String? = "",
    val toneId: String? = "",
    val why: String? = ""
)
