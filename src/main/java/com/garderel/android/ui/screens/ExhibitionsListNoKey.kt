package com.garderel.android.ui.screens

/**
 * Ignores its argument and always returns null.
 */
val ExhibitionsListNoKey: Function1<Any?, Nothing?> = { null }
