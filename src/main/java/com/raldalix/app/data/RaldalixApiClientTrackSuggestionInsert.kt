/*
 * Sends one insert event as a POST through executeJsonResilient on the IO dispatcher and returns
 * the parsed response. Null or blank mode and tone default to reply and auto, and any outcome
 * other than clipboard becomes inserted.
 */
package com.raldalix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RaldalixApiClient.trackSuggestionInsert(
  suggestionEventId: String?,
  mode: String?,
  toneId: String?,
  outcome: String?,
): TrackInsertResponse = withContext(Dispatchers.IO) {
  executeJsonResilient(
    TrackInsertResponse::class.java,
    "/api/raldalix/track-insert",
    method = "POST",
    payload = mapOf(
      "suggestionEventId" to (suggestionEventId ?: "").trim(),
      "mode" to (mode ?: "").trim().ifBlank { "reply" },
      "toneId" to (toneId ?: "").trim().ifBlank { "auto" },
      "outcome" to if (outcome == "clipboard") "clipboard" else "inserted",
    ),
  )
}
