/*
 * A function object that ignores its argument and always returns null.
 */
package com.garderel.android.ui.screens

object FolderDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
