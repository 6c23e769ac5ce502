package com.garderel.android.ui

import androidx.compose.runtime.Composable

/** What the signed-in user sees: the main shell. */
@Composable
fun AuthorizedContent() = MainShell()
