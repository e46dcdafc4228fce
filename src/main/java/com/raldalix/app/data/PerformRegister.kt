/*
 * Registers with a trimmed username and, like login, saves the returned token and user details
 * into the store.
 */
package com.raldalix.app.data

internal suspend fun RaldalixApiClient.register(username: String, password: String): AuthResponse {
    val un = username.trim()
    val r = executeJsonResilient(
        AuthResponse::class.java,
        "/api/auth/register",
        "POST",
        mapOf("username" to un, "password" to password),
        false,
    )
    store.token = r.token
    store.username = r.user.username.ifBlank { un }
    store.displayName = r.user.displayName.ifBlank { store.username }
    store.isAdmin = r.user.isAdmin || r.user.role.equals("admin", ignoreCase = true)
    return r
}
