package com.garderel.android.ui.screens

// Maps a list index to the content type of the item at that position.
class ParticipantsPaneContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Throws for an index outside items; a null content type passes through.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
