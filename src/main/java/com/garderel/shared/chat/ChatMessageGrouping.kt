package com.garderel.shared.chat

import com.garderel.data.dto.ChatMessageDto

/** True when both messages come from the same author. */
fun sameChatAuthor(a: ChatMessageDto, b: ChatMessageDto): Boolean =
    a.authorOrgId == b.authorOrgId &&
        a.authorUserId == b.authorUserId &&
        a.authorName == b.authorName &&
        a.isSupport == b.isSupport
