package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel

/** The reference `receiver::declineContact`, bound to a HomeViewModel. */
internal fun DeclineContactReference(receiver: HomeViewModel): (String) -> Unit = receiver::declineContact
