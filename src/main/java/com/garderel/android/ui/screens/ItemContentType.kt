/*
 * Adapts a per-item content-type function to an index-based one by first reading the item at that
 * index from the list.
 */
package com.garderel.android.ui.screens

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
