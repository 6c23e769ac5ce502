package com.garderel.android.ui.screens

// Maps a list index to the key of the item at that position.
class ExhibitionsListKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  /**
   * Throws for an index outside items; the key is non-null by type.
   */
  override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
