/*
 * A function object that returns null for any argument.
 */
package com.garderel.android.ui.screens

object ContactsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
