package com.example.ui.screens

// Looks up the key of the item at the given index.
class TodayItemsKey6(
  private val key: (item: Any) -> Any,
  private val items: List<Any>
) : (Int) -> Any {
  /**
   * Throws IndexOutOfBoundsException when index lies outside items; key receives the item itself.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
