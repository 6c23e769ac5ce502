package com.garderel.android.ui.screens

// Maps a lazy list index to the key of the item at that index.
class ExhibitionsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    /**
     * The index arrives boxed; a non-Number argument throws ClassCastException.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
