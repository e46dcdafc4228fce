/*
 * Logs in with a trimmed username, then saves the returned token and user details into the store.
 */
package com.raldalix.app.data

internal suspend fun RaldalixApiClient.login(username: String, password: String): AuthResponse {
    val un = username.trim()
    val r = executeJsonResilient(
        AuthResponse::class.java,
        "/api/auth/login",
        "POST",
        mapOf("username" to un, "password" to password),
        false,
    )
    store.token = r.token
    store.username = r.user.username.ifBlank { un }
    // Falls back to the stored username, which itself falls back to the trimmed input.
    store.displayName = r.user.displayName.ifBlank { store.username }
    // Admin when the flag is set or the role reads "admin" in any letter case.
    store.isAdmin = r.user.isAdmin || r.user.role.equals("admin", ignoreCase = true)
    return r
}
