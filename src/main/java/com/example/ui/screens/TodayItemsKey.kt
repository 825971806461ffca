package com.example.ui.screens

import com.example.data.model.ScheduledDoseItem

// Looks up the key of the item at the given index.
class TodayItemsKey(
  private val key: (item: ScheduledDoseItem) -> Any,
  private val items: List<ScheduledDoseItem>
) : (Int) -> Any {
  /**
   * Throws IndexOutOfBoundsException when index lies outside items; key receives the item itself.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
