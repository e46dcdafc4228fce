/*
 * Keeps session and settings values in a SharedPreferences store, which is encrypted when the
 * library can create it and plain otherwise. Each property reads or writes a single key; writes go
 * through apply(), so the in-memory value changes at once while the disk write happens later.
 * Server URLs pass through normalizeServerUrl both when stored and when read, so callers always
 * get one form. clearAuth drops the token, which turns isLoggedIn false, and resets two flags
 * while leaving the other keys intact.
 */
package com.raldalix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {
    // Falls back to plain preferences when the encrypted store cannot be created.
    private val prefs: SharedPreferences = try {
        EncryptedSharedPreferences.create(
            context,
            "raldalix_secure_store",
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // The fallback uses a different file name, so values saved in one store are not visible
        // from the other.
        context.getSharedPreferences("raldalix_fallback_store", Context.MODE_PRIVATE)
    }

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_USERNAME = "username"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_EMAIL = "user_email"
        private const val KEY_ALWAYS_SHOW = "always_show_bubble"
        private const val KEY_OVERLAY_AUTO_ENABLED = "overlay_auto_enabled"
        private const val KEY_IS_ADMIN = "is_admin"
        private const val KEY_WA_PHONE = "wa_phone"
        private const val KEY_KNOWN_LAN_URLS = "known_lan_urls"
        private const val KEY_PENDING_INSERTS = "pending_inserts_json"
        private val DEFAULT_SERVER_URL: String
            get() = "".trim().trimEnd('/')

        fun normalizeServerUrl(raw: String): String {
            var value = raw.trim().trimEnd('/')
            if (value.startsWith("raldalix://", ignoreCase = true)) {
                // A link that Uri cannot parse, or one with a blank "url" parameter, is kept
                // unchanged.
                val parsed = try { Uri.parse(value) } catch (e: Exception) { null }
                val embedded = parsed?.getQueryParameter("url")?.trim()?.trimEnd('/')
                if (!embedded.isNullOrBlank()) {
                    value = embedded
                }
            }
            if (value.startsWith("http://", ignoreCase = true) ||
                value.startsWith("https://", ignoreCase = true)
            ) {
                val marker = "/api/"
                val idx = value.indexOf(marker, ignoreCase = true)
                if (idx > "https://".length) {
                    value = value.substring(0, idx)
                }
            }
            return value.trim().trimEnd('/')
        }
    }

    var serverUrl: String
        get() {
            // The stored value is normalized again on read, so the getter returns the same form
            // the setter writes.
            val saved = normalizeServerUrl(prefs.getString(KEY_SERVER_URL, "") ?: "")
            if (saved.isNotBlank()) {
                // A stored temporary tunnel URL is replaced by a fixed https default.
                if (DEFAULT_SERVER_URL.startsWith("https://", ignoreCase = true) &&
                    !DEFAULT_SERVER_URL.contains("trycloudflare.com", ignoreCase = true) &&
                    saved.contains("trycloudflare.com", ignoreCase = true)
                ) {
                    return DEFAULT_SERVER_URL
                }
                return saved
            }
            return DEFAULT_SERVER_URL
        }
        set(value) = prefs.edit().putString(KEY_SERVER_URL, normalizeServerUrl(value)).apply()

    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var username: String
        get() {
            // When no username is stored, the getter falls back to the part of the saved email
            // before "@". For example, "abc@x" yields "abc", and an email with no "@" is returned
            // whole.
            val saved = prefs.getString(KEY_USERNAME, "") ?: ""
            if (saved.isNotBlank()) return saved
            val email = prefs.getString(KEY_EMAIL, "") ?: ""
            return email.substringBefore("@").trim()
        }
        set(value) = prefs.edit().putString(KEY_USERNAME, value.trim()).apply()

    var displayName: String
        get() = prefs.getString(KEY_DISPLAY_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DISPLAY_NAME, value).apply()

    var alwaysShowBubble: Boolean
        get() = prefs.getBoolean(KEY_ALWAYS_SHOW, false)
        set(value) = prefs.edit().putBoolean(KEY_ALWAYS_SHOW, value).apply()

    var overlayAutoEnabled: Boolean
        get() = prefs.getBoolean(KEY_OVERLAY_AUTO_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_OVERLAY_AUTO_ENABLED, value).apply()

    var isAdmin: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_ADMIN, value).apply()

    var waPhone: String
        get() = prefs.getString(KEY_WA_PHONE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_WA_PHONE, value).apply()
    var knownLanUrls: List<String>
        get() {
            val raw = prefs.getString(KEY_KNOWN_LAN_URLS, "") ?: ""
            // The list is stored as one comma-joined string. An empty value splits into a single
            // blank entry, which is dropped because it does not start with "http".
            return raw.split(",")
                .map { it.trim().trimEnd('/') }
                .filter { it.startsWith("http") }
        }
        set(value) {
            // Only the first six distinct cleaned entries are kept, in their input order.
            val cleaned = value.map { it.trim().trimEnd('/') }
                .filter { it.startsWith("http") }
                .distinct()
                .take(6)
            prefs.edit().putString(KEY_KNOWN_LAN_URLS, cleaned.joinToString(",")).apply()
        }

    /**
     * The text is stored exactly as given, with no JSON validation here.
     */
    var pendingInsertsJson: String
        get() = prefs.getString(KEY_PENDING_INSERTS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PENDING_INSERTS, value).apply()

    /**
     * Login state depends only on the token being non-blank.
     */
    fun isLoggedIn(): Boolean = token.isNotBlank()

    /**
     * The flags are written as false rather than removed, which matches their getter defaults. The
     * server URL, names, bubble setting, phone, LAN URLs and pending inserts are left in place.
     */
    fun clearAuth() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .putBoolean(KEY_OVERLAY_AUTO_ENABLED, false)
            .putBoolean(KEY_IS_ADMIN, false)
            .apply()
    }
}
