/*
 * Sends an insert event to the server, and if that call throws, adds the event to a locally stored
 * queue instead. After a successful send, it also tries to send the queued events.
 */
package com.raldalix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RaldalixApiClient.trackOrQueueInsert(
  suggestionEventId: String?,
  mode: String?,
  toneId: String?,
  outcome: String?,
): Boolean = withContext(Dispatchers.IO) {
  // Normalizes the inputs the same way trackSuggestionInsert does, so that queued and sent events
  // carry matching values.
  val event = PendingInsertEvent(
    suggestionEventId = (suggestionEventId ?: "").trim(),
    mode = (mode ?: "").trim().ifBlank { "reply" },
    toneId = (toneId ?: "").trim().ifBlank { "auto" },
    outcome = if (outcome == "clipboard") "clipboard" else "inserted",
  )
  // Locking on the client keeps concurrent failures in this function from overwriting each other's
  // queue writes.
  fun queue() = synchronized(this@trackOrQueueInsert) {
    val q = readPendingInserts()
    q.add(event)
    writePendingInserts(q)
  }
  try {
    trackSuggestionInsert(event.suggestionEventId, event.mode, event.toneId, event.outcome)
  } catch (_: Exception) {
    queue()
    // False means the event was queued, not sent.
    return@withContext false
  }
  // The event is already tracked, so a failed flush of older events doesn't queue it again.
  try {
    flushPendingInserts()
    true
  } catch (_: Exception) {
    true
  }
}
