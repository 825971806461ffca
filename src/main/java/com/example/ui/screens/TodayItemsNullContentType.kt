package com.example.ui.screens

// Content type function that always yields null.
object TodayItemsNullContentType : (Any) -> Any? {
  /**
   * Returning null for every item puts all items under one content type.
   */
  override fun invoke(item: Any) = null
}
