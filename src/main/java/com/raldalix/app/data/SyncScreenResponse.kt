/*
 * Holds the outcome of a screen sync, defaulting to not synced, an empty contact name and a total
 * count of zero.
 */
package com.raldalix.app.data

data class SyncScreenResponse(
    val synced: Boolean = false,
    val contactName: String = "",
    val totalCount: Int = 0
)
