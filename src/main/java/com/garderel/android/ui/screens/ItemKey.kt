/*
 * Adapts a per-item key function to an index-based one by first reading the item at that index
 * from the list.
 */
package com.garderel.android.ui.screens

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
