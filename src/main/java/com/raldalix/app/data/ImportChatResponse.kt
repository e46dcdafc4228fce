/*
 * Carries a chat import outcome: a flag, contact name and three counts, defaulting to false, empty
 * or zero.
 */
package com.raldalix.app.data

data class ImportChatResponse(
    val imported: Boolean = false,
    val contactName: String = "",
    val parsedCount: Int = 0,
    val insertedCount: Int = 0,
    val totalCount: Int = 0
)
