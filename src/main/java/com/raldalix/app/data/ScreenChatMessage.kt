/*
 * One chat message whose direction and content are required; sender and timestamp label default to
 * empty.
 */
package com.raldalix.app.data

data class ScreenChatMessage(
    val direction: String,
    val senderName: String = "",
    val content: String,
    val timestampLabel: String = ""
)
