package com.raldalix.app.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// The semaphore caps how many LAN probes run at the same time.
internal suspend fun RaldalixApiClient.probeLanCandidate(
    semaphore: Semaphore,
    target: String,
): Pair<String, SystemInfoResponse>? = semaphore.withPermit {
    // Uses the fast LAN client; yields null when the target gives no response.
    probeSystemInfo(target, fastLanProbeHttp)?.let { target to it }
}
