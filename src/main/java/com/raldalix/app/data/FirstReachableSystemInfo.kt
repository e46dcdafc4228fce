/*
 * Probes all direct candidates concurrently, then returns the first success in list order, not
 * completion order, or null.
 */
package com.raldalix.app.data

import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun RaldalixApiClient.firstReachableSystemInfo(
    directCandidates: List<String>,
): Pair<String, SystemInfoResponse>? = coroutineScope {
    directCandidates
        .map { async { probeFirstHitCandidate(it) } }
        .awaitAll()
        .firstNotNullOfOrNull { it }
}
