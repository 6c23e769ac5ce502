/*
 * Function object that ignores its argument and always returns null.
 */
package com.garderel.android.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
