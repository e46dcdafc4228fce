/*
 * Probes all LAN targets concurrently under the shared semaphore, waits for every probe, then
 * returns the first success in list order, or null.
 */
package com.raldalix.app.data

import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun RaldalixApiClient.firstLanSystemInfo(
    lanTargets: List<String>,
    semaphore: Semaphore,
): Pair<String, SystemInfoResponse>? = coroutineScope {
    lanTargets
        .map { async { probeLanCandidate(semaphore, it) } }
        .awaitAll()
        .firstNotNullOfOrNull { it }
}
