/*
 * Talks to the Raldalix server over OkHttp and keeps the server address in the session store
 * current. API calls go through executeJsonResilient, which runs executeJson against
 * store.serverUrl. On network errors, or on gateway errors from a trycloudflare.com or blank URL,
 * it calls autoSyncServerUrl, which probes saved URLs and then each host of the local private /24
 * subnets; applyDiscoveredSystemInfo writes the chosen base URL and LAN list back to the store. An
 * interceptor shared by the clients can also move serverUrl to a tunnel URL sent in a response
 * header. Failed insert-tracking events are kept as JSON in the store and replayed by
 * flushPendingInserts under a lock on the client, and downloadLatestApk reuses the same discovery
 * to fetch and check an APK file.
 */
package com.raldalix.app.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * store is the shared mutable state here: serverUrl, token, knownLanUrls and pendingInsertsJson
 * are read and written by many methods, including from parallel probe coroutines.
 */
class RaldalixApiClient(internal val store: SessionStore) {
    private val gson = Gson()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Runs after every response on each client it is added to, and returns that response
     * unchanged; its only effect is a possible write to store.serverUrl.
     */
    private val tunnelHeaderInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        val tunnelUrl = response.header("X-Raldalix-Tunnel-Url")
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf { it.startsWith("https://", ignoreCase = true) }
        val savedUrl = store.serverUrl
        // Only the saved server may move the client to its tunnel.
        if (!tunnelUrl.isNullOrBlank() && savedUrl != tunnelUrl &&
            savedUrl.toHttpUrlOrNull()?.resolve("/") == chain.request().url.resolve("/")
        ) {
            store.serverUrl = tunnelUrl
        }
        response
    }
    /**
     * Main client for API calls; downloadLatestApk derives its download client from this one, so
     * the interceptor carries over there too.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(tunnelHeaderInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Used for the parallel probe of saved candidate URLs, where a few seconds per host is
     * affordable.
     */
    internal val normalProbeHttp: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(tunnelHeaderInterceptor)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * Short timeouts keep the subnet scan bounded: 254 hosts per prefix at 48 permits is 6 rounds
     * of probes.
     */
    internal val fastLanProbeHttp: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(tunnelHeaderInterceptor)
        .connectTimeout(320, TimeUnit.MILLISECONDS)
        .readTimeout(500, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Returns null for a base that does not start with http, a non-2xx status, a body that is not
     * a JSON object, a parse failure, or info with neither a primary LAN URL nor any LAN URLs; the
     * return null inside use exits this function, not just the lambda.
     */
    internal fun probeSystemInfo(baseUrl: String, client: OkHttpClient): SystemInfoResponse? {
        val clean = baseUrl.trim().trimEnd('/')
        if (!clean.startsWith("http")) return null
        return runCatching {
            client.newCall(
                Request.Builder().url("$clean/api/system/info").get().build()
            ).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: ""
                // Rejects non-JSON bodies, such as an HTML page from some other web server, before
                // Gson parses them.
                if (!body.trimStart().startsWith("{")) return null
                gson.fromJson(body, SystemInfoResponse::class.java)
            }
        }.getOrNull()?.takeIf { it.primaryLanUrl.isNotBlank() || it.lanUrls.isNotEmpty() }
    }

    private fun localPrivateIpv4Prefixes(): List<String> {
        val prefixes = LinkedHashSet<String>()
        // Any exception while listing interfaces is swallowed and the prefixes found so far are
        // returned; the return inside runCatching leaves the whole function.
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            while (interfaces.hasMoreElements()) {
                val ni = interfaces.nextElement()
                if (!ni.isUp || ni.isLoopback) continue
                for (addr in ni.inetAddresses) {
                    if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                    // Site-local covers the 10/8, 172.16/12 and 192.168/16 ranges, but only the
                    // device's own /24 within them is ever scanned.
                    if (!addr.isSiteLocalAddress) continue
                    val host = addr.hostAddress ?: continue
                    val parts = host.split(".")
                    if (parts.size == 4) {
                        prefixes.add("${parts[0]}.${parts[1]}.${parts[2]}")
                    }
                }
            }
        }
        return prefixes.toList()
    }

    /**
     * Merges LAN URLs in the order server list, primary URL, previously known ones, trims trailing
     * slashes, drops trycloudflare.com and non-http entries and duplicates; the known list is
     * replaced only when something remains, so an empty result keeps the old list.
     */
    private fun applyDiscoveredSystemInfo(hitBaseUrl: String, info: SystemInfoResponse): SystemInfoResponse {
        val lanCandidates = buildList {
            addAll(info.lanUrls)
            info.primaryLanUrl.takeIf { it.isNotBlank() }?.let { add(it) }
            addAll(store.knownLanUrls)
        }
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("http") && !it.contains("trycloudflare.com") }
            .distinct()
        if (lanCandidates.isNotEmpty()) {
            store.knownLanUrls = lanCandidates
        }

        val fromHit = hitBaseUrl.trim().trimEnd('/')
        val hitTunnel = fromHit.startsWith("https://", ignoreCase = true) &&
            !fromHit.contains("trycloudflare.com", ignoreCase = true)
        val fromInfo = info.tunnelUrl?.trim()?.trimEnd('/')?.takeIf { it.startsWith("https://") }
        val infoTunnel = fromInfo != null && !fromInfo.contains("trycloudflare.com", ignoreCase = true)
        val fromInfoLan = info.primaryLanUrl.trim().trimEnd('/').ifBlank { fromHit }
        val best = when {
            infoTunnel -> fromInfo!!
            hitTunnel -> fromHit
            else -> fromInfo ?: fromInfoLan
        }
        // A best value without an http prefix leaves serverUrl as it was; the info is returned
        // unchanged either way.
        if (best.startsWith("http")) {
            store.serverUrl = best
        }
        return info
    }

    private fun isRecoverableTunnelError(err: Exception, failedUrl: String): Boolean {
        if (err is IOException) return true
        if (err is RaldalixApiException) {
            if (err.code !in listOf(403, 404, 502, 503) && err.code !in 520..530) return false
            if (failedUrl.contains("trycloudflare.com", ignoreCase = true) || failedUrl.isBlank()) return true
        }
        return false
    }

    /**
     * Does blocking network work on the IO dispatcher and returns null when no candidate answered.
     */
    suspend fun autoSyncServerUrl(forceSubnetScan: Boolean = false): SystemInfoResponse? = withContext(Dispatchers.IO) {
        val defaultServer = SessionStore.normalizeServerUrl("")

        // The saved URL comes first, so when several seeds answer, the saved server wins.
        val seeds = buildList {
            add(store.serverUrl)
            add(defaultServer)
            addAll(store.knownLanUrls)
        }
            .map { SessionStore.normalizeServerUrl(it) }
            .filter { it.startsWith("http") }
            .distinct()

        // Probe every saved candidate and keep the first one that answers.
        val quickHit = seeds.takeIf { it.isNotEmpty() }?.let { bases ->
            coroutineScope {
                // awaitAll waits for every probe, and firstNotNullOfOrNull then picks by seed
                // order, not by which answer came back first.
                bases.map { base ->
                    async { probeSystemInfo(base, normalProbeHttp)?.let { base to it } }
                }.awaitAll().firstNotNullOfOrNull { it }
            }
        }

        // A quick hit is taken at once when it reports a tunnel URL or no scan was forced; a
        // forced scan with a LAN-only hit still scans the subnets.
        if (quickHit != null && (quickHit.second.tunnelUrl?.isNotBlank() == true || !forceSubnetScan)) {
            return@withContext applyDiscoveredSystemInfo(quickHit.first, quickHit.second)
        }

        val prefixes = localPrivateIpv4Prefixes()
        // Without any private IPv4 prefix there is nothing to scan, so the quick hit, if any, is
        // applied.
        if (prefixes.isEmpty()) {
            return@withContext quickHit?.let { applyDiscoveredSystemInfo(it.first, it.second) }
        }

        // Scan every host of each local subnet on the server port, with limited parallelism.
        val semaphore = Semaphore(48)
        val lanCandidates = prefixes.flatMap { p ->
            (1..254).map { host -> "http://$p.$host:4000" }
        }.filter { it !in seeds }

        // All scan probes finish before a result is chosen, and the lowest candidate in list order
        // wins.
        val lanHit = coroutineScope {
            lanCandidates.map { base ->
                async {
                    semaphore.withPermit { probeSystemInfo(base, fastLanProbeHttp)?.let { base to it } }
                }
            }.awaitAll().firstNotNullOfOrNull { it }
        }
        // A subnet hit is preferred over the quick hit; when neither exists, null is returned and
        // applyDiscoveredSystemInfo writes nothing.
        lanHit?.let { applyDiscoveredSystemInfo(it.first, it.second) }
            ?: quickHit?.let { applyDiscoveredSystemInfo(it.first, it.second) }
    }

    /**
     * Blocking call that appends path to store.serverUrl as is, so the stored URL must have no
     * trailing slash; on success the body text is parsed into clazz by Gson.
     */
    private fun <T> executeJson(
        clazz: Class<T>,
        path: String,
        method: String = "GET",
        payload: Map<String, Any>? = null,
        includeAuth: Boolean = true
    ): T {
        val url = store.serverUrl + path
        val builder = Request.Builder().url(url)
        // A blank token means the request goes out without an Authorization header.
        if (includeAuth && store.token.isNotBlank()) {
            builder.header("Authorization", "Bearer ${store.token}")
        }
        val body = when {
            payload != null -> gson.toJson(payload).toRequestBody(jsonMedia)
            // POST and PATCH get an empty JSON object when there is no payload, because OkHttp
            // rejects those methods without a body; GET and DELETE send none.
            method == "POST" || method == "PATCH" -> "{}".toRequestBody(jsonMedia)
            else -> null
        }
        builder.method(method, body)
        val res = http.newCall(builder.build()).execute()
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) {
            // The default message keeps the status code; a JSON body's error and code fields
            // replace it, and a non-JSON or non-object body leaves the defaults.
            var message = "Request failed (${res.code})"
            var code: String? = null
            try {
                val o = JsonParser.parseString(text).asJsonObject
                if (o.has("error") && !o.get("error").isJsonNull) {
                    message = o.get("error").asString
                }
                if (o.has("code") && !o.get("code").isJsonNull) {
                    code = o.get("code").asString
                }
            } catch (_: Exception) {
            }
            // Status and server fields travel in RaldalixApiException, which
            // isRecoverableTunnelError checks by code.
            throw RaldalixApiException(res.code, message, code)
        }
        return gson.fromJson(text, clazz)
    }

    /** Retry through LAN/tunnel probing when the saved server URL fails. */
    internal suspend fun <T> executeJsonResilient(
        clazz: Class<T>,
        path: String,
        method: String = "GET",
        payload: Map<String, Any>? = null,
        includeAuth: Boolean = true,
    ): T {
        // With no usable URL a forced discovery runs first, and the call fails early with an
        // IOException if discovery found nothing.
        if (!store.serverUrl.startsWith("http")) {
            autoSyncServerUrl(forceSubnetScan = true)
            if (!store.serverUrl.startsWith("http")) {
                throw IOException(
                    "Server URL not set. Connect to the same Wi-Fi or paste your Cloudflare Tunnel URL.",
                )
            }
        }
        // The URL is captured before the call, so later checks compare against the URL that
        // actually failed.
        val failedUrl = store.serverUrl
        return try {
            executeJson(clazz, path, method, payload, includeAuth)
        } catch (e: Exception) {
            // Errors that are not recoverable, such as a 401, go straight to the caller with no
            // discovery.
            if (!isRecoverableTunnelError(e, failedUrl)) throw e
            val discovered = autoSyncServerUrl(forceSubnetScan = true)
            val nextUrl = store.serverUrl
            // Discovery found a different server, so the request is repeated once there and any
            // error from that retry propagates.
            if (discovered != null && nextUrl.startsWith("http") && nextUrl != failedUrl) {
                return executeJson(clazz, path, method, payload, includeAuth)
            }
            if (!nextUrl.startsWith("http")) throw e
            // Same URL after discovery: one more try; if that fails, each other known LAN URL is
            // probed quickly and the first that answers becomes serverUrl for a final attempt.
            try {
                executeJson(clazz, path, method, payload, includeAuth)
            } catch (e2: Exception) {
                for (base in store.knownLanUrls) {
                    if (base == nextUrl) continue
                    if (probeSystemInfo(base, fastLanProbeHttp) != null) {
                        store.serverUrl = base
                        return executeJson(clazz, path, method, payload, includeAuth)
                    }
                }
                // When no LAN URL answers, the error from the second attempt is thrown rather than
                // the first.
                throw e2
            }
        }
    }

    suspend fun me(): UserProfile = withContext(Dispatchers.IO) {
        val wrapper = executeJsonResilient(MeResponse::class.java, "/api/auth/me")
        val user = wrapper.user
        // Admin is set when either the flag or the role says so; a blank username leaves the
        // stored one in place.
        store.isAdmin = user.isAdmin || user.role.equals("admin", ignoreCase = true)
        if (user.username.isNotBlank()) store.username = user.username
        user
    }

    /**
     * Updates this account's login with [currentPassword] and the given [newUsername] /
     * [newPassword], then saves the returned token and profile into the session store.
     */
    suspend fun updateAdminCredentials(
        currentPassword: String,
        newUsername: String?,
        newPassword: String?,
    ): AuthResponse = withContext(Dispatchers.IO) {
        // Null fields go out as empty strings; the new username is trimmed, but the password is
        // sent exactly as given.
        val payload = mapOf(
            "currentPassword" to currentPassword,
            "newUsername" to (newUsername ?: "").trim(),
            "newPassword" to (newPassword ?: ""),
        )
        val wrapper = executeJsonResilient(
            AuthResponse::class.java,
            "/api/auth/admin/credentials",
            "PATCH",
            payload,
        )
        // The token and username are saved only when non-blank, the display name falls back to the
        // username, and isAdmin is always overwritten from the response.
        if (wrapper.token.isNotBlank()) {
            store.token = wrapper.token
        }
        if (wrapper.user.username.isNotBlank()) {
            store.username = wrapper.user.username
            store.displayName = wrapper.user.displayName.ifBlank { wrapper.user.username }
        }
        store.isAdmin = wrapper.user.isAdmin || wrapper.user.role.equals("admin", ignoreCase = true)
        wrapper
    }

    /**
     * Deletes the current account on the server, then clears the local session and
     * pending insert queue. Returns true once the request succeeded.
     */
    suspend fun deleteAccount(): Boolean = withContext(Dispatchers.IO) {
        // The response body is discarded; if the request throws, the session and queue stay
        // untouched.
        executeJsonResilient(Map::class.java, "/api/auth/account", "DELETE")
        store.clearAuth()
        store.pendingInsertsJson = ""
        true
    }

    /**
     * Sends a fixed consent version of 1.0 and returns the user without writing anything to the
     * store.
     */
    suspend fun acceptConsent(): UserProfile = withContext(Dispatchers.IO) {
        val wrapper = executeJsonResilient(
            MeResponse::class.java,
            "/api/auth/consent",
            "POST",
            mapOf("accepted" to true, "version" to "1.0"),
        )
        wrapper.user
    }

    suspend fun trackSuggestionInsert(
        suggestionEventId: String,
        mode: String,
        toneId: String,
        outcome: String = "inserted"
    ): TrackInsertResponse = withContext(Dispatchers.IO) {
        // Blank mode and tone are sent as auto and personal.
        executeJsonResilient(
            TrackInsertResponse::class.java,
            "/api/raldalix/track-insert",
            "POST",
            mapOf(
                "suggestionEventId" to suggestionEventId,
                "mode" to mode.ifBlank { "auto" },
                "toneId" to toneId.ifBlank { "personal" },
                "outcome" to outcome,
            )
        )
    }

    /**
     * Callers hold the client lock. A blank or malformed stored value gives an empty mutable list,
     * so a corrupt queue is dropped rather than raising.
     */
    internal fun readPendingInserts(): MutableList<PendingInsertEvent> {
        val json = store.pendingInsertsJson
        if (json.isBlank()) return mutableListOf()
        return runCatching {
            gson.fromJson(json, Array<PendingInsertEvent>::class.java)
                ?.toMutableList()
                ?: mutableListOf()
        }.getOrDefault(mutableListOf())
    }

    /**
     * Only the 50 newest events are kept: a list of 53 loses its first 3; an empty list stores an
     * empty string.
     */
    internal fun writePendingInserts(items: List<PendingInsertEvent>) {
        store.pendingInsertsJson = if (items.isEmpty()) {
            ""
        } else {
            gson.toJson(items.takeLast(50))
        }
    }

    /**
     * Any failure, including a server rejection and not only a network error, queues the event and
     * returns false instead of throwing.
     */
    suspend fun trackOrQueueInsert(
        suggestionEventId: String,
        mode: String,
        toneId: String,
        outcome: String = "inserted"
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            trackSuggestionInsert(suggestionEventId, mode, toneId, outcome)
            true
        } catch (_: Exception) {
            // The lock makes the read-add-write of the stored JSON atomic against other queue
            // writers on this client; nothing suspends inside it.
            synchronized(this@RaldalixApiClient) {
                val queue = readPendingInserts()
                queue.add(
                    PendingInsertEvent(
                        suggestionEventId = suggestionEventId,
                        mode = mode,
                        toneId = toneId,
                        outcome = outcome,
                    )
                )
                writePendingInserts(queue)
            }
            false
        }
    }

    /**
     * Does nothing while logged out, leaving the queue for a later flush.
     */
    suspend fun flushPendingInserts() = withContext(Dispatchers.IO) {
        if (!store.isLoggedIn()) return@withContext
        // A snapshot is taken under the lock and the lock is released during sending.
        val queue = synchronized(this@RaldalixApiClient) { readPendingInserts().toList() }
        if (queue.isEmpty()) return@withContext
        val remaining = mutableListOf<PendingInsertEvent>()
        var stillOnline = true
        for (item in queue) {
            // After the first failure the rest are kept without sending, in order: with A, B, C
            // where B fails, remaining is B, C.
            if (!stillOnline) {
                remaining.add(item)
                continue
            }
            try {
                trackSuggestionInsert(
                    item.suggestionEventId,
                    item.mode,
                    item.toneId,
                    item.outcome,
                )
            } catch (_: Exception) {
                stillOnline = false
                remaining.add(item)
            }
        }
        // Events stored during the flush are those not equal to any snapshot item; they are
        // appended after the unsent ones, e.g. remaining B, C plus a new D gives B, C, D.
        synchronized(this@RaldalixApiClient) {
            // Keeps what was queued while this flush ran.
            writePendingInserts(remaining + readPendingInserts().filterNot { it in queue })
        }
    }

    /**
     * Personality, language and mode are always auto, and a blank contact name is sent as WhatsApp
     * Chat.
     */
    suspend fun suggestDirectReplies(
        contactName: String,
        isGroup: Boolean,
        messages: List<ScreenChatMessage>,
        batchIndex: Int = 0
    ): SuggestResponse = withContext(Dispatchers.IO) {
        executeJsonResilient(
            SuggestResponse::class.java,
            "/api/raldalix/suggest-direct",
            "POST",
            mapOf(
                "contactName" to contactName.ifBlank { "WhatsApp Chat" },
                "isGroup" to isGroup,
                "messages" to messages,
                "personality" to "auto",
                "batchIndex" to batchIndex,
                "language" to "auto",
                "mode" to "auto",
            )
        )
    }

    /**
     * Both rawText and base64Zip are always present, with null sent as an empty string.
     */
    suspend fun importExportedChat(
        rawText: String? = null,
        base64Zip: String? = null,
        filename: String = "",
        contactName: String = ""
    ): ImportChatResponse = withContext(Dispatchers.IO) {
        executeJsonResilient(
            ImportChatResponse::class.java,
            "/api/raldalix/import-chat",
            "POST",
            mapOf(
                "rawText" to rawText.orEmpty(),
                "base64Zip" to base64Zip.orEmpty(),
                "filename" to filename,
                "contactName" to contactName,
            )
        )
    }

    /**
     * A blank contact name is sent as WhatsApp Chat, the same as for suggestions.
     */
    suspend fun syncScreenMessages(
        contactName: String,
        isGroup: Boolean,
        messages: List<ScreenChatMessage>
    ): SyncScreenResponse = withContext(Dispatchers.IO) {
        executeJsonResilient(
            SyncScreenResponse::class.java,
            "/api/raldalix/sync-screen",
            "POST",
            mapOf(
                "contactName" to contactName.ifBlank { "WhatsApp Chat" },
                "isGroup" to isGroup,
                "messages" to messages,
            )
        )
    }

    /**
     * Downloads /api/system/apk into destFile, trying verified LAN servers, the saved URL and
     * known URLs, then whatever a forced discovery turns up; onProgress gets whole percentages.
     */
    suspend fun downloadLatestApk(destFile: File, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        var baseUrl = store.serverUrl.trim().trimEnd('/')
        if (!baseUrl.startsWith("http")) {
            autoSyncServerUrl(forceSubnetScan = true)
            baseUrl = store.serverUrl.trim().trimEnd('/')
        }
        // A missing server URL is still accepted when known LAN URLs exist, since they become
        // candidates.
        if (!baseUrl.startsWith("http") && store.knownLanUrls.isEmpty()) {
            throw IOException("Could not find Raldalix server. Connect to Wi-Fi or paste your Cloudflare Tunnel URL.")
        }

        // Built from http, so it keeps the tunnel interceptor, with a 120-second read timeout for
        // large files.
        val downloadClient = http.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        // The first known non-trycloudflare LAN URL that answers a fast probe is tried first.
        val verifiedBase = store.knownLanUrls
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("http") && !it.contains("trycloudflare.com", ignoreCase = true) }
            .firstOrNull { base -> probeSystemInfo(base, fastLanProbeHttp) != null }
        // Order is verified LAN URL, saved URL, then every known URL; trycloudflare.com entries
        // are allowed here, and duplicates are dropped.
        val candidates = buildList {
            verifiedBase?.let { add(it) }
            if (baseUrl.startsWith("http")) add(baseUrl)
            addAll(
                store.knownLanUrls
                    .map { it.trim().trimEnd('/') }
                    .filter { it.startsWith("http") },
            )
        }.distinct()

        // Writes to a .part file beside destFile and moves it into place only after size and
        // header checks, so a failed attempt does not replace an existing destFile.
        fun tryDownload(base: String): File {
            val cleanBase = base.trim().trimEnd('/')
            val request = Request.Builder()
                .url("$cleanBase/api/system/apk")
                .get()
                .build()
            downloadClient.newCall(request).execute().use { res ->
                if (!res.isSuccessful) {
                    throw RaldalixApiException(res.code, "HTTP ${res.code} from $cleanBase")
                }
                val body = res.body ?: throw IOException("Empty APK response from $cleanBase")
                val total = body.contentLength()
                destFile.parentFile?.mkdirs()
                val tmp = File(destFile.parentFile, "${destFile.name}.part")
                var copied = 0L
                var lastPct = -1

                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buffer = ByteArray(16_384)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            // Progress is reported only when the length is known and only on
                            // change: with a total of 2,000,000 bytes, one 16,384-byte buffer
                            // gives 0 and two give 1.
                            if (total > 0) {
                                val pct = ((copied * 100) / total).toInt().coerceIn(0, 100)
                                if (pct != lastPct) {
                                    lastPct = pct
                                    onProgress(pct)
                                }
                            }
                        }
                    }
                }

                // The length check applies only when the server sent a length; otherwise the
                // minimum size and header checks below must catch a short file.
                if (total > 0 && copied != total) {
                    tmp.delete()
                    throw IOException("Incomplete APK download from $cleanBase ($copied / $total bytes)")
                }
                if (!tmp.exists() || tmp.length() < 1024L) {
                    tmp.delete()
                    throw IOException("Downloaded APK appears incomplete from $cleanBase.")
                }
                // The first two bytes must equal the fixed header the code expects; anything else
                // is deleted and rejected.
                val head = ByteArray(2)
                FileInputStream(tmp).use { it.read(head) }
                if (head[0] != 0x50.toByte() || head[1] != 0x4B.toByte()) {
                    tmp.delete()
                    throw IOException("Server did not return a valid APK package from $cleanBase.")
                }
                if (destFile.exists()) destFile.delete()
                // When rename fails, the file is copied over and the temp file removed.
                if (!tmp.renameTo(destFile)) {
                    tmp.copyTo(destFile, overwrite = true)
                    tmp.delete()
                }
                return destFile
            }
        }

        var lastErr: Exception? = null
        // Records every base already attempted so the post-discovery pool does not repeat them.
        val tried = LinkedHashSet<String>()
        for (base in candidates) {
            tried.add(base)
            try {
                return@withContext tryDownload(base)
            } catch (e: Exception) {
                // Each failure is kept so the last one can be reported when nothing succeeds.
                lastErr = e
            }
        }

        // Discovery can also change store.serverUrl, which is why the current value is added to
        // the pool.
        val discovered = autoSyncServerUrl(forceSubnetScan = true)
        if (discovered != null) {
            val pool = buildList {
                addAll(discovered.lanUrls.map { it.trim().trimEnd('/') }.filter { it.startsWith("http") })
                discovered.primaryLanUrl.takeIf { it.startsWith("http") }?.let { add(it.trim().trimEnd('/')) }
                discovered.tunnelUrl?.trim()?.trimEnd('/')?.takeIf { it.startsWith("http") }?.let { add(it) }
                if (store.serverUrl.startsWith("http")) add(store.serverUrl.trim().trimEnd('/'))
            }.distinct().filter { it !in tried }
            for (base in pool) {
                tried.add(base)
                try {
                    return@withContext tryDownload(base)
                } catch (e: Exception) {
                    lastErr = e
                }
            }
        }

        // The error from the last attempted base is thrown, or a generic IOException when no base
        // was tried.
        throw lastErr ?: IOException("Could not download APK from Raldalix server.")
    }
}
