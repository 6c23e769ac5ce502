/*
 * A key mapper that ignores its item and always returns null.
 */
package com.garderel.android.ui.screens

object ExhibitionsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
