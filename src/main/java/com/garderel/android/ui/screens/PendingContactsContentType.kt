package com.garderel.android.ui.screens

// Maps a lazy list index to the content type of the item at that index.
class PendingContactsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    /**
     * The index arrives boxed; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
