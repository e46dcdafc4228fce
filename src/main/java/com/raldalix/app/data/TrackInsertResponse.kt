/*
 * Pairs a success flag with an id; by default ok is false and the id is empty.
 */
package com.raldalix.app.data

data class TrackInsertResponse(
    val ok: Boolean = false,
    val id: String = "",
)
