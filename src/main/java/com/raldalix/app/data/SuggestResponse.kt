/*
 * Holds one suggestion result; only suggestions is non-nullable, defaulting to an empty list,
 * while analysis, meta and message count default to null.
 */
package com.raldalix.app.data

data class SuggestResponse(
    val eventId: String? = "",
    val suggestions: List<SuggestionOption> = emptyList(),
    val analysis: SuggestionAnalysis? = null,
    val autoMeta: SuggestAutoMeta? = null,
    val analyzedMessageCount: Int? = null,
    val provider: String? = "",
    val model: String? = ""
)
