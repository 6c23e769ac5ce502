/*
 * Wraps the exhibitions view model's refresh call as a no-argument function object.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.exhibitions.ExhibitionsViewModel

internal class RefreshAction(private val receiver: ExhibitionsViewModel) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    receiver.refresh()
  }
}
