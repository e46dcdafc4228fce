/*
 * Probes one candidate with the normal client, pairing it with its response.
 */
package com.raldalix.app.data

internal suspend fun RaldalixApiClient.probeFirstHitCandidate(
    candidate: String,
): Pair<String, SystemInfoResponse>? =
    probeSystemInfo(candidate, normalProbeHttp)?.let { candidate to it }
