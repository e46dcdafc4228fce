/*
 * Wraps one user profile, defaulting to a newly constructed profile when absent.
 */
package com.raldalix.app.data

data class MeResponse(
    val user: UserProfile = UserProfile()
)
