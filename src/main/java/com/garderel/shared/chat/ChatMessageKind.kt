/*
 * Lists the three kinds a chat message can take: text, file or system.
 */
package com.garderel.shared.chat

enum class ChatMessageKind { Text, File, System }
