package com.garderel.android.ui.screens

/**
 * Ignores its argument and always returns null.
 */
val ParticipantsPaneNoKey: Function1<Any?, Nothing?> = { null }
