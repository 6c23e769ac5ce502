/*
 * Names three chat segments: messages, broadcasts and favorites.
 */
package com.garderel.shared.chat

enum class ChatSegment { Messages, Broadcasts, Favorites }
