package com.raldalix.app.ui

import android.view.View
import com.raldalix.app.data.login
import com.raldalix.app.data.register

suspend fun MainActivity.runAuthentication(isRegister: Boolean, username: String, password: String) {
    try {
        val response = if (isRegister) {
            api.register(username, password)
        } else {
            api.login(username, password)
        }

        var user = response.user
        // Consent is requested only when the profile lacks it; if that fails, the null timestamp
        // keeps the consent button below visible.
        if (user.privacyConsentAt == null) {
            try {
                user = api.acceptConsent()
            } catch (e: Exception) {
                // Consent failure is non-fatal; keep the profile from the auth response.
            }
        }

        val nameToShow = if (user.username.isBlank()) user.displayName else user.username
        updateAccountUiState(true, "Signed in as $nameToShow")
        if (store.serverUrl.isNotBlank() && binding.etServerUrl.text.toString().trim() != store.serverUrl) {
            binding.etServerUrl.setText(store.serverUrl)
        }

        binding.btnAcceptConsent.visibility =
            if (user.privacyConsentAt == null) View.VISIBLE else View.GONE

        refreshPermissionIndicators()
        ensureBackgroundOverlayAutoStarted()
        api.flushPendingInserts()
    } catch (e: Exception) {
        // Any failure, including those after sign-in succeeded, reopens the server URL box.
        binding.llServerUrlBox.visibility = View.VISIBLE
        binding.tvAccountStatus.text = "Auth error: ${e.message}"
    }
}
