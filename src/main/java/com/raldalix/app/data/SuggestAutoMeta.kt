/*
 * Holds the batch position and detected context; any argument left out falls back to batch 0 of 3,
 * reply, romantic and en.
 */
package com.raldalix.app.data

data class SuggestAutoMeta(
    val batchIndex: Int = 0,
    val activeBatchSlot: Int = 0,
    val totalBatches: Int = 3,
    val detectedMode: String? = "reply",
    val detectedRelationship: String? = "romantic",
    val detectedLanguage: String? = "en"
)
