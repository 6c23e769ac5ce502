/*
 * Groups the chat screen's display strings: input hint, empty-thread and send-failure messages,
 * attachment choices, day headings and notification mute texts.
 */
package com.garderel.shared.chat

data class ChatLabels(
    val inputHint: String,
    val emptyThread: String,
    val sendFailed: String,
    val attachCamera: String,
    val attachGallery: String,
    val attachFile: String,
    val today: String,
    val yesterday: String,
    val dismiss: String,
    val muteNotifications: String,
    val unmuteNotifications: String,
    val notificationsMuted: String,
)
