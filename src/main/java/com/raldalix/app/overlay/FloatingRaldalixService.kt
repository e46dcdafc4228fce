package com.raldalix.app.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.raldalix.app.R
import com.raldalix.app.accessibility.InsertOutcome
import com.raldalix.app.accessibility.RaldalixAccessibilityService
import com.raldalix.app.data.RaldalixApiClient
import com.raldalix.app.data.SessionStore
import com.raldalix.app.data.SuggestAutoMeta
import com.raldalix.app.data.SuggestResponse
import com.raldalix.app.data.SuggestionOption
import com.raldalix.app.databinding.ItemSuggestionBinding
import com.raldalix.app.databinding.OverlayBubbleBinding
import com.raldalix.app.databinding.OverlaySheetBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Foreground service that shows the floating bubble and the reply suggestion sheet. */
class FloatingRaldalixService : Service() {
    companion object {
        private const val ACTION_STOP = "com.raldalix.app.action.STOP_OVERLAY"
        private const val NOTIFICATION_ID = 1
        private val runningState = MutableStateFlow(false)

        /** Whether the service runs; the main screen's toggle follows it. */
        val running: StateFlow<Boolean> = runningState

        fun start(context: Context) {
            context.startForegroundService(Intent(context, FloatingRaldalixService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingRaldalixService::class.java))
        }
    }

    private val scope = MainScope()
    private lateinit var store: SessionStore
    private lateinit var api: RaldalixApiClient
    private lateinit var windowManager: WindowManager
    private lateinit var bubble: OverlayBubbleBinding
    private var sheet: OverlaySheetBinding? = null
    private var autoMeta = SuggestAutoMeta()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = SessionStore(this)
        api = RaldalixApiClient(store)
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        startForeground(NOTIFICATION_ID, buildNotification())
        bubble = OverlayBubbleBinding.inflate(LayoutInflater.from(this))
        bubble.rootBubble.setOnClickListener { openSheet() }
        windowManager.addView(bubble.root, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        runningState.value = true
        scope.launch { RaldalixAccessibilityService.activeChat.collect { updateBubble() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) stopSelf() else updateBubble()
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        closeSheet()
        windowManager.removeView(bubble.root)
        runningState.value = false
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val channelId = getString(R.string.overlay_notification_channel)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW),
        )
        val stopIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, FloatingRaldalixService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        @Suppress("DEPRECATION")
        return Notification.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_raldalix)
            .setContentTitle(getString(R.string.overlay_notification_title))
            .setContentText(getString(R.string.overlay_notification_text))
            .addAction(R.drawable.ic_raldalix, getString(R.string.stop_overlay), stopIntent)
            .setOngoing(true)
            .build()
    }

    private fun overlayParams(width: Int, gravity: Int) = WindowManager.LayoutParams(
        width,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { this.gravity = gravity }

    /** The bubble shows in an open WhatsApp chat, or always when the user asked for it. */
    private fun updateBubble() {
        val inChat = RaldalixAccessibilityService.activeChat.value.inChatRoom
        bubble.root.visibility = if (inChat || store.alwaysShowBubble) View.VISIBLE else View.GONE
    }

    private fun openSheet() {
        if (sheet != null) return
        val s = OverlaySheetBinding.inflate(LayoutInflater.from(this))
        sheet = s
        s.btnCloseSheet.setOnClickListener { closeSheet() }
        s.btnCycleTones.setOnClickListener { loadSuggestions((autoMeta.batchIndex + 1) % autoMeta.totalBatches.coerceAtLeast(1)) }
        windowManager.addView(s.root, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, Gravity.BOTTOM))
        loadSuggestions(0)
    }

    private fun closeSheet() {
        sheet?.let { windowManager.removeView(it.root) }
        sheet = null
    }

    private fun showError(message: String) {
        sheet?.tvOverlayError?.apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    private fun loadSuggestions(batchIndex: Int) {
        val s = sheet ?: return
        val chat = RaldalixAccessibilityService.activeChat.value
        val messages = RaldalixAccessibilityService.screenMessages.value
        s.tvActiveContact.text = chat.contactTitle.ifBlank { "No chat open" }
        s.tvOverlayError.visibility = View.GONE
        s.llSuggestions.removeAllViews()
        if (!chat.inChatRoom) return showError("Open a WhatsApp chat first.")
        if (messages.isEmpty()) return showError("No messages captured yet. Scroll the chat a little.")
        s.tvCycleLabel.text = "Loading…"
        scope.launch {
            try {
                api.syncScreenMessages(chat.contactTitle, chat.isGroup, messages)
                showSuggestions(api.suggestDirectReplies(chat.contactTitle, chat.isGroup, messages, batchIndex))
            } catch (e: Exception) {
                showError(e.message ?: "Could not get suggestions.")
            }
            s.tvCycleLabel.text = "More tones"
        }
    }

    private fun showSuggestions(response: SuggestResponse) {
        val s = sheet ?: return
        autoMeta = response.autoMeta ?: SuggestAutoMeta()
        s.tvBatchBadge.text = "Batch ${autoMeta.batchIndex + 1}/${autoMeta.totalBatches}"
        s.tvOverlayIntel.text = response.analysis?.let {
            "Tone: ${it.detected_tone} · Dryness: ${it.dryness_level} (${it.dryness_score}) · Intent: ${it.possible_intent}"
        }.orEmpty()
        if (response.suggestions.isEmpty()) showError("No suggestions this time.")
        for (option in response.suggestions) {
            val item = ItemSuggestionBinding.inflate(LayoutInflater.from(this), s.llSuggestions, true)
            item.tvSugText.text = option.text
            item.tvSugVibe.text = option.vibe.orEmpty()
            item.root.setOnClickListener { insert(response, option) }
        }
    }

    private fun insert(response: SuggestResponse, option: SuggestionOption) {
        val outcome = RaldalixAccessibilityService.insertText(this, option.text)
        if (outcome == InsertOutcome.FAILED) return showError("Could not put the reply into WhatsApp.")
        closeSheet()
        scope.launch {
            api.trackOrQueueInsert(
                response.eventId.orEmpty(),
                response.autoMeta?.detectedMode.orEmpty(),
                option.toneId.orEmpty(),
                if (outcome == InsertOutcome.INSERTED_DIRECTLY) "inserted" else "clipboard",
            )
        }
    }
}
