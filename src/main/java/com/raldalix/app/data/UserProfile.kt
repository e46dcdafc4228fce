/*
 * Holds one user's identity, role, plan, consent time, WhatsApp state and language as an immutable
 * value.
 */
package com.raldalix.app.data

/**
 * With no arguments it gives role user, planTier free, whatsappStatus disconnected and isAdmin
 * false; role and isAdmin are set separately.
 */
data class UserProfile(
    val id: String = "",
    val username: String = "",
    val email: String? = null,
    val displayName: String = "",
    val role: String = "user",
    val isAdmin: Boolean = false,
    val planTier: String = "free",
    val privacyConsentAt: String? = null,
    val whatsappStatus: String = "disconnected",
    val whatsappPhone: String? = null,
    val preferredLanguage: String = "auto",
)
