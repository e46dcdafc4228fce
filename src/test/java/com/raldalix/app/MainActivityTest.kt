/*
 * Robolectric tests that drive MainActivity against the mock server that ServerTest sets up. Each
 * test launches the activity and fills in or clicks its bound views. Where a step needs a
 * different reply, the test swaps the answer for that route first. It then checks SessionStore
 * fields, the requests the server received, view visibility, toasts, and the activities or
 * services the app asked to start or stop. requestTo throws away every non-matching request it
 * passes, so each test must read paths in the same order the app sent them.
 */
package com.raldalix.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.EditText
import com.raldalix.app.overlay.FloatingRaldalixService
import com.raldalix.app.ui.MainActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

class MainActivityTest : ServerTest() {
    /**
     * Waits until the server sync status has text, so the start-up search for a server has
     * reported before a test reads the screen or the store. A null intent gives a plain launch.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { c ->
            waitFor { c.get().binding.tvServerSyncStatus.text.isNotEmpty() }
        }

    private fun MainActivity.status() = binding.tvAccountStatus.text.toString()

    /**
     * A saved token makes the launched activity ask /api/auth/me for the profile. This answer
     * marks the user as admin and has no privacyConsentAt, which is why callers find both the
     * consent button and the admin-credentials button showing.
     */
    private fun signedIn(): MainActivity {
        store.token = "t1"
        route("GET /api/auth/me", """{"user":{"username":"ana","isAdmin":true}}""")
        return launch().get().also { a -> waitFor { a.status() == "Signed in as ana" } }
    }

    @Test
    fun serverAddressIsDiscoveredOnStartTypedNormalisedAndFoundAgainWhenARequestFails() {
        // With the mock server's address among the known LAN urls, start-up finds it and reports
        // it in the sync status.
        store.knownLanUrls = listOf(url)
        val a = launch().get()
        assertEquals("Connected to $url", a.binding.tvServerSyncStatus.text.toString())

        a.binding.etServerUrl.setText(" http://127.0.0.1:1/api/auth/login/ ")
        route("POST /api/auth/login", """{"token":"t1","user":{"username":"ana","privacyConsentAt":"x"}}""")
        a.binding.btnSignIn.performClick()
        assertEquals("http://127.0.0.1:1", store.serverUrl)
        // The login to port 1 gets no answer here, yet sign-in succeeds and the saved address ends
        // as the mock server's. So the failed request led to the server being found again.
        waitFor { a.status() == "Signed in as ana" }
        assertEquals(url, store.serverUrl)

        // Another host that answers, but not as a Raldalix server, can't move the saved address.
        store.serverUrl = "http://127.0.0.1:1"
        // This replaces the default info answer for every later launch in this test. The header
        // offers yet another address, which must not be taken either.
        routes["GET /api/system/info"] =
            MockResponse().setResponseCode(404).addHeader("X-Raldalix-Tunnel-Url", "https://127.0.0.1:2")
        val offline = launch().get()
        assertEquals(View.VISIBLE, offline.binding.llServerUrlBox.visibility)
        assertTrue(offline.binding.tvServerSyncStatus.text.startsWith("No Raldalix server answered"))
        assertEquals("http://127.0.0.1:1", store.serverUrl)
    }

    @Test
    fun registerShowsServerErrorAndSignInSavesSessionAndStartsOverlay() {
        // Overlay permission is granted up front so the successful sign-in can start the floating
        // service, which is checked at the end.
        ShadowSettings.setCanDrawOverlays(true)
        val a = launch().get()
        a.binding.etUsername.setText("ana")
        a.binding.etPassword.setText("secret")
        // A 409 answer carrying an error field is shown as the status text after "Auth error: ".
        route("POST /api/auth/register", """{"error":"Username is taken"}""", 409)
        a.binding.btnRegister.performClick()
        waitFor { a.status() == "Auth error: Username is taken" }

        // This login user has role ADMIN instead of isAdmin, and no privacyConsentAt. The test
        // expects the admin button shown, a consent request sent and the consent button hidden.
        route("POST /api/auth/login", """{"token":"t1","user":{"username":"ana","role":"ADMIN"}}""")
        route("POST /api/auth/consent", """{"user":{"username":"ana","privacyConsentAt":"now"}}""")
        route("POST /api/raldalix/track-insert", """{"ok":true,"id":"i1"}""")
        // A queued insert left from earlier. Once signed in, the app posts it to track-insert and
        // the queue is expected to end empty.
        store.pendingInsertsJson = """[{"suggestionEventId":"e0","mode":"reply","toneId":"warm","outcome":"clipboard"}]"""
        a.binding.btnSignIn.performClick()
        waitFor { a.status() == "Signed in as ana" }
        // These reads go login, then consent, then track-insert. requestTo drops the requests it
        // skips, so if the app sent them in another order a later read would time out.
        assertEquals("secret", bodyOf("/api/auth/login").get("password").asString)
        assertEquals("Bearer t1", requestTo("/api/auth/consent").getHeader("Authorization"))
        assertEquals("e0", bodyOf("/api/raldalix/track-insert").get("suggestionEventId").asString)
        waitFor { store.pendingInsertsJson.isEmpty() }
        assertEquals("t1", store.token)
        assertEquals(View.GONE, a.binding.llAuthForm.visibility)
        assertEquals(View.VISIBLE, a.binding.btnEditAdminCreds.visibility)
        assertEquals(View.GONE, a.binding.btnAcceptConsent.visibility)
        assertTrue(store.overlayAutoEnabled)
        assertEquals(FloatingRaldalixService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun profileIsRefreshedOnStartAndItsFailureShown() {
        val a = signedIn()
        assertEquals("Bearer t1", requestTo("/api/auth/me").getHeader("Authorization"))
        assertEquals(View.VISIBLE, a.binding.btnAcceptConsent.visibility)
        assertEquals(View.VISIBLE, a.binding.btnEditAdminCreds.visibility)

        // Replacing the route makes the next launch's profile request fail with 401. Its error
        // field is shown after "Profile error: ".
        route("GET /api/auth/me", """{"error":"Invalid session"}""", 401)
        val failed = launch().get()
        waitFor { failed.status() == "Profile error: Invalid session" }
    }

    @Test
    fun consentAdminCredentialsAndDeleteAccount() {
        val a = signedIn()
        route("POST /api/auth/consent", """{"user":{"username":"ana","privacyConsentAt":"now"}}""")
        a.binding.btnAcceptConsent.performClick()
        waitFor { a.binding.btnAcceptConsent.visibility == View.GONE }

        // The admin dialog is the latest AlertDialog. The same dialog serves both save attempts,
        // so it has to stay open after the failed one.
        a.binding.btnEditAdminCreds.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etCurrentAdminPassword)!!.setText("old")
        dialog.findViewById<EditText>(R.id.etNewAdminUsername)!!.setText("boss")
        route("PATCH /api/auth/admin/credentials", """{"error":"Current password is wrong"}""", 401)
        dialog.findViewById<View>(R.id.btnSaveAdminCreds)!!.performClick()
        // The 401 error field appears in a toast, not in the status text.
        waitFor { ShadowToast.getTextOfLatestToast() == "Admin update failed: Current password is wrong" }
        route("PATCH /api/auth/admin/credentials", """{"token":"t2","user":{"username":"boss","isAdmin":true}}""")
        dialog.findViewById<View>(R.id.btnSaveAdminCreds)!!.performClick()
        waitFor { a.status() == "Admin login updated: boss" }
        // The token from the successful update replaces the stored one, and it is the token the
        // account deletion later sends.
        assertEquals("t2", store.token)
        // Nothing has read the failed attempt's request yet, so it is the first credentials
        // request in the queue and this reads it. Both attempts sent the same fields, so
        // newUsername is boss either way.
        assertEquals("boss", bodyOf("/api/auth/admin/credentials").get("newUsername").asString)

        route("DELETE /api/auth/account", """{"ok":true}""")
        a.binding.btnDeleteAccount.performClick()
        // Deletion asks for confirmation in a second dialog. Clicking its positive button sends
        // the DELETE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { a.status() == "Account deleted" }
        assertEquals("Bearer t2", requestTo("/api/auth/account").getHeader("Authorization"))
        assertEquals("", store.token)
        assertEquals(View.VISIBLE, a.binding.llAuthForm.visibility)
    }

    @Test
    fun signOutClearsSessionAndStopsOverlay() {
        val a = signedIn()
        // There is no waitFor here: clearing the session, showing the form and stopping the
        // service all happen within the click.
        a.binding.btnSignOut.performClick()
        assertEquals("", store.token)
        assertEquals(View.VISIBLE, a.binding.llAuthForm.visibility)
        assertEquals(FloatingRaldalixService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun permissionIndicatorsAndSettingsButtons() {
        val a = launch().get()
        assertEquals("Overlay permission: missing", a.binding.tvOverlayPermStatus.text.toString())
        assertEquals("Accessibility service: off", a.binding.tvA11yStatus.text.toString())
        ShadowSettings.setCanDrawOverlays(true)
        // The setting is a colon-separated list, and the app's service is its second entry. So the
        // check must find it among other services, not only as the whole value.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:com.raldalix.app/.accessibility.RaldalixAccessibilityService",
        )
        // Called directly to re-read the overlay permission and the setting after both change.
        a.refreshPermissionIndicators()
        assertEquals("Overlay permission: granted", a.binding.tvOverlayPermStatus.text.toString())
        assertEquals("Accessibility service: on", a.binding.tvA11yStatus.text.toString())

        a.binding.btnGrantOverlay.performClick()
        val overlay = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay settings screen is opened with a package URI naming this app.
        assertEquals("package:com.raldalix.app", overlay.dataString)
        a.binding.btnOpenA11y.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun overlayToggleNeedsPermissionAndFollowsServiceState() {
        val a = launch().get()
        a.binding.btnToggleOverlay.performClick()
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        a.binding.btnToggleOverlay.performClick()
        assertEquals(FloatingRaldalixService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(store.overlayAutoEnabled)
        // Creating the service makes it count as running, and the button label follows that state.
        // It reverts once the service is destroyed.
        val service = Robolectric.buildService(FloatingRaldalixService::class.java).create()
        waitFor { a.binding.btnToggleOverlay.text == "Stop Floating Raldalix" }

        a.binding.btnToggleOverlay.performClick()
        // Stopping the overlay by hand also turns off auto-start.
        assertEquals(false, store.overlayAutoEnabled)
        assertEquals(FloatingRaldalixService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        waitFor { a.binding.btnToggleOverlay.text == "Start Floating Raldalix" }

        a.binding.switchAlwaysShow.performClick()
        assertTrue(store.alwaysShowBubble)
    }

    @Test
    fun shareAppSendsTheApkThroughTheFileProvider() {
        val a = launch().get()
        a.binding.btnShareApp.performClick()
        // The chooser is recorded only after some delay, so the test waits for it before popping
        // it.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The provider builds this URI from its authority, the name of the root holding the copied
        // APK (shares), and the file's path under that root.
        assertEquals(
            "content://com.raldalix.app.fileprovider/shares/whatsapp-raldalix-v1.6.2.apk",
            @Suppress("DEPRECATION") send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString(),
        )
    }

    @Test
    fun updateIsOfferedOnlyWhenNewerThenDownloadedAndInstalled() {
        val a = launch().get()
        // apkVersionCode 22 must not count as newer than the running build, while 23 below must.
        // In the first case the download button stays hidden.
        route("GET /api/system/info", """{"primaryLanUrl":"$url","apkReady":true,"apkVersionCode":22,"apkVersionName":"1.6.2"}""")
        a.binding.btnCheckUpdate.performClick()
        waitFor { a.binding.tvUpdateTitle.text == "You have the latest version." }
        assertEquals(View.GONE, a.binding.btnDownloadUpdate.visibility)

        route("GET /api/system/info", """{"primaryLanUrl":"$url","apkReady":true,"apkVersionCode":23,"apkVersionName":"1.7.0","apkSizeBytes":2048}""")
        // The body is 2048 bytes, matching apkSizeBytes: the two bytes that begin a ZIP file
        // followed by 2046 filler bytes.
        route("GET /api/system/apk", "PK" + "x".repeat(2046))
        a.binding.btnCheckUpdate.performClick()
        waitFor { a.binding.btnDownloadUpdate.visibility == View.VISIBLE }
        assertEquals("Update available: 1.7.0", a.binding.tvUpdateTitle.text.toString())

        a.binding.btnDownloadUpdate.performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer receives the download through the provider's updates root. The cached
        // file's length shows the whole body was saved.
        assertEquals("content://com.raldalix.app.fileprovider/updates/raldalix-update.apk", install.dataString)
        assertEquals(2048L, File(a.cacheDir, "updates/raldalix-update.apk").length())
    }

    @Test
    fun sharedChatTextAndZipAreImported() {
        route("POST /api/raldalix/import-chat", """{"imported":true,"contactName":"Ana","insertedCount":2,"totalCount":2}""")
        // Two WhatsApp export lines. The app must send them unchanged as rawText, with the share
        // subject as contactName.
        val text = "12/31/23, 9:41 PM - Ana: hi\n12/31/23, 9:42 PM - Me: hello"
        val controller = launch(
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "WhatsApp Chat with Ana"),
        )
        // The toast is built from the reply's insertedCount, totalCount and contactName.
        waitFor { ShadowToast.getTextOfLatestToast() == "Imported 2 new msgs (2 total) for Ana." }
        val sent = bodyOf("/api/raldalix/import-chat")
        assertEquals(text, sent.get("rawText").asString)
        assertEquals("WhatsApp Chat with Ana", sent.get("contactName").asString)

        // The archive has a .bin name, yet the app still sends it as base64Zip together with that
        // filename.
        val zip = File(app.cacheDir, "export.bin")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("chat.txt")); it.write(text.toByteArray()) }
        // newIntent delivers a second share to the running activity. The toast count reaching two
        // shows that this import finished too.
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip)))
        waitFor { ShadowToast.shownToastCount() == 2 }
        val zipped = bodyOf("/api/raldalix/import-chat")
        // The sent string must be the whole file's bytes, base64-encoded with no line breaks.
        assertEquals(Base64.encodeToString(zip.readBytes(), Base64.NO_WRAP), zipped.get("base64Zip").asString)
        assertEquals("export.bin", zipped.get("filename").asString)
    }
}
