/*
 * Describes one pending insert event; mode, tone and outcome default to "reply", "auto" and
 * "inserted".
 */
package com.raldalix.app.data

data class PendingInsertEvent(
    val suggestionEventId: String = "",
    val mode: String = "reply",
    val toneId: String = "auto",
    val outcome: String = "inserted"
)
