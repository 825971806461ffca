package com.example.ui.screens

// Looks up the content type of the item at the given index.
class TodayItemsContentType(
  private val contentType: (item: Any) -> Any?,
  private val items: List<Any>
) : (Int) -> Any? {
  /**
   * Index must lie within items; the returned content type may be null.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
