/*
 * Holds a login result: a token string plus a user profile, both defaulted.
 */
package com.raldalix.app.data

data class AuthResponse(
    val token: String = "",
    val user: UserProfile = UserProfile()
)
