package com.raldalix.app.accessibility

/**
 * Snapshot of the user's current WhatsApp UI state.
 */
data class ActiveChatContext(
    /** True while the foreground app is WhatsApp. */
    val inWhatsApp: Boolean = false,
    /** True while the user is in an open chat (not the chat list). */
    val inChatRoom: Boolean = false,
    /** Label for the open chat; "" if unknown. */
    val contactTitle: String = "",
    /** True when the open chat is a group. */
    val isGroup: Boolean = false,
    /** Number of messages captured so far. */
    val capturedCount: Int = 0,
)
