/*
 * Wraps the detail view model's requestAccess call as a no-argument function, calling it on each
 * invoke.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.exhibitions.ExhibitionDetailViewModel

internal class RequestAccessAction(private val receiver: ExhibitionDetailViewModel) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    receiver.requestAccess()
  }
}
