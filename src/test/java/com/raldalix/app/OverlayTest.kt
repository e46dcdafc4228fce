/*
 * Robolectric tests for two parts of the app: the accessibility service that reads WhatsApp
 * screens, and the floating bubble service with its suggestion sheet. Tests build flat trees of
 * fake nodes and hand them to the accessibility service as the active window. They then fire a
 * content-changed event so the service reads the tree, and check the chat state and messages it
 * publishes. The overlay tests treat the first view added to the window manager as the bubble and
 * the last as the sheet. They click through these, then check the requests the mock server
 * received and the text written into the shared entry node.
 */
package com.raldalix.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.raldalix.app.accessibility.InsertOutcome
import com.raldalix.app.accessibility.RaldalixAccessibilityService
import com.raldalix.app.data.ScreenChatMessage
import com.raldalix.app.databinding.ItemSuggestionBinding
import com.raldalix.app.databinding.OverlaySheetBinding
import com.raldalix.app.overlay.FloatingRaldalixService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class OverlayTest : ServerTest() {
    /**
     * JUnit builds a new instance per test, so each test gets a freshly created service, which is
     * destroyed after it.
     */
    private val a11y = Robolectric.buildService(RaldalixAccessibilityService::class.java).create()
    /**
     * The editable message box in every window showChat builds. Tests read the SET_TEXT action
     * recorded on it.
     */
    private val entry = node("entry", editable = true)

    @After
    fun stopServices() {
        a11y.destroy()
    }

    /**
     * Each node is 100 by 50 with its left edge at the given x, inside a root 1000 wide. The tests
     * expect a message at left 50 to be read as incoming and one at left 800 as outgoing.
     */
    private fun node(id: String? = null, text: String? = null, left: Int = 0, editable: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = "com.whatsapp"
            id?.let { viewIdResourceName = "com.whatsapp:id/$it" }
            this.text = text
            isEditable = editable
            setBoundsInScreen(Rect(left, 0, left + 100, 50))
        }

    /** Shows the accessibility service a window and lets it read it. */
    private fun showWindow(vararg children: AccessibilityNodeInfo, pkg: String = "com.whatsapp") {
        val root = node().apply {
            packageName = pkg
            setBoundsInScreen(Rect(0, 0, 1000, 2000))
        }
        children.forEach { shadowOf(root).addChild(it) }
        shadowOf(a11y.get()).setRootInActiveWindow(root)
        a11y.get().onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
    }

    /**
     * Children come in this order: contact title, any extra nodes, an incoming message followed by
     * its time, an outgoing message with no time node, then the entry field.
     */
    private fun showChat(vararg extra: AccessibilityNodeInfo) = showWindow(
        node("conversation_contact_name", "Ana"),
        *extra,
        node("message_text", "are you coming tonight?", left = 50),
        node("date", "9:41 PM", left = 50),
        node("message_text", "yes!", left = 800),
        entry,
    )

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun openSheet(): OverlaySheetBinding {
        windows().first().performClick()
        return OverlaySheetBinding.bind(windows().last())
    }

    private fun suggestion(sheet: OverlaySheetBinding, index: Int) =
        ItemSuggestionBinding.bind(sheet.llSuggestions.getChildAt(index))

    /**
     * single() fails unless exactly one action was performed on the node, so this can check only
     * one insert per node within a test.
     */
    private fun setTextOn(node: AccessibilityNodeInfo) = shadowOf(node).performedActionsWithArgs.single().let {
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, it.first)
        it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
    }

    private fun sheetWithSuggestions(): OverlaySheetBinding {
        store.token = "t1"
        route("POST /api/raldalix/sync-screen", """{"synced":true,"contactName":"Ana","totalCount":2}""")
        route(
            "POST /api/raldalix/suggest-direct",
            """{"eventId":"e1","suggestions":[{"text":"On my way!","vibe":"playful","toneId":"playful"},
            {"text":"Save me a seat","vibe":"warm","toneId":"warm"}],
            "analysis":{"detected_tone":"curious","dryness_score":20,"dryness_level":"low","possible_intent":"plans"},
            "autoMeta":{"batchIndex":0,"totalBatches":3,"detectedMode":"reply"}}""",
        )
        showChat()
        val sheet = openSheet()
        waitFor { sheet.llSuggestions.childCount == 2 }
        return sheet
    }

    @Test
    fun accessibilityServiceReadsWhatsAppChatAndInsertsText() {
        // A sender name placed before the incoming message makes the chat a group and becomes that
        // message's sender. The outgoing message has no sender or time node, so both read as empty
        // strings.
        showChat(node("name_in_group_tv", "Bia"))
        with(RaldalixAccessibilityService.activeChat.value) {
            assertTrue(inWhatsApp && inChatRoom && isGroup)
            assertEquals("Ana", contactTitle)
            assertEquals(2, capturedCount)
        }
        assertEquals(
            listOf(
                ScreenChatMessage("incoming", "Bia", "are you coming tonight?", "9:41 PM"),
                ScreenChatMessage("outgoing", "", "yes!", ""),
            ),
            RaldalixAccessibilityService.screenMessages.value,
        )

        assertEquals(InsertOutcome.INSERTED_DIRECTLY, RaldalixAccessibilityService.insertText(app, "On my way!"))
        assertEquals("On my way!", setTextOn(entry))

        // A window with a message but no contact title is not read as a chat room, so the text is
        // copied to the clipboard instead.
        showWindow(node("message_text", "hi"))
        assertFalse(RaldalixAccessibilityService.activeChat.value.inChatRoom)
        assertEquals(InsertOutcome.COPIED_TO_CLIPBOARD, RaldalixAccessibilityService.insertText(app, "Later"))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Later", clipboard.primaryClip!!.getItemAt(0).text.toString())

        showWindow(node(), pkg = "com.android.launcher")
        assertFalse(RaldalixAccessibilityService.activeChat.value.inWhatsApp)
    }

    @Test
    fun bootReceiverStartsOverlayOnlyWithAutoStartSessionAndPermission() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        store.overlayAutoEnabled = true
        app.sendBroadcast(boot)
        // Idling the main looper delivers the broadcast. With no token, and then with no overlay
        // permission, no service starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        store.token = "t1"
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        app.sendBroadcast(boot)
        // Only once auto-start, a token and permission are all present does a start arrive, and it
        // may come later, hence the wait.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(FloatingRaldalixService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun bubbleOpensSheetWithSuggestionsAndCyclesBatches() {
        val service = Robolectric.buildService(FloatingRaldalixService::class.java).create()
        val bubble = windows().first()
        // The bubble starts hidden. Setting alwaysShowBubble and sending a start command shows it.
        assertEquals(View.GONE, bubble.visibility)
        store.alwaysShowBubble = true
        service.startCommand(0, 1)
        assertEquals(View.VISIBLE, bubble.visibility)
        // With no chat read, opening the sheet shows an error. Closing the sheet leaves only the
        // bubble window.
        val empty = openSheet()
        assertEquals("Open a WhatsApp chat first.", empty.tvOverlayError.text.toString())
        empty.btnCloseSheet.performClick()
        assertEquals(1, windows().size)

        val sheet = sheetWithSuggestions()
        assertEquals(2, bodyOf("/api/raldalix/sync-screen").getAsJsonArray("messages").size())
        assertEquals(0, bodyOf("/api/raldalix/suggest-direct").get("batchIndex").asInt)
        assertEquals("Ana", sheet.tvActiveContact.text.toString())
        // The badge shows batchIndex plus one over totalBatches, so batch 0 of 3 reads "Batch
        // 1/3".
        assertEquals("Batch 1/3", sheet.tvBatchBadge.text.toString())
        assertTrue(sheet.tvOverlayIntel.text.startsWith("Tone: curious"))
        assertEquals("On my way!", suggestion(sheet, 0).tvSugText.text.toString())
        assertEquals("playful", suggestion(sheet, 0).tvSugVibe.text.toString())

        sheet.btnCycleTones.performClick()
        assertEquals(1, bodyOf("/api/raldalix/suggest-direct").get("batchIndex").asInt)
        service.destroy()
    }

    @Test
    fun tappedSuggestionIsInsertedAndTrackedOrQueuedWhenServerFails() {
        val service = Robolectric.buildService(FloatingRaldalixService::class.java).create()
        route("POST /api/raldalix/track-insert", """{"ok":true,"id":"t1"}""")
        suggestion(sheetWithSuggestions(), 0).root.performClick()
        // Tapping a row closes the sheet and writes its text into the entry node. It also reports
        // the insert to track-insert with the event id and that row's toneId.
        assertEquals(1, windows().size)
        assertEquals("On my way!", setTextOn(entry))
        val tracked = bodyOf("/api/raldalix/track-insert")
        assertEquals("e1", tracked.get("suggestionEventId").asString)
        assertEquals("playful", tracked.get("toneId").asString)
        assertEquals("inserted", tracked.get("outcome").asString)

        // With track-insert failing, the report for the second row is kept in pendingInsertsJson.
        // A new sheet is opened first because the earlier tap closed the previous one.
        route("POST /api/raldalix/track-insert", """{"error":"down"}""", 500)
        suggestion(sheetWithSuggestions(), 1).root.performClick()
        waitFor { store.pendingInsertsJson.contains("\"toneId\":\"warm\"") }
        service.destroy()
    }
}
