package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel

/** The reference `receiver::confirmContact`, bound to a HomeViewModel. */
internal fun ConfirmContactReference(receiver: HomeViewModel): (String) -> Unit = receiver::confirmContact
