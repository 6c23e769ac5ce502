package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel

/** The reference `receiver::dismissSetup`, bound to a HomeViewModel. */
internal fun DismissSetupReference(receiver: HomeViewModel): () -> Unit = receiver::dismissSetup
