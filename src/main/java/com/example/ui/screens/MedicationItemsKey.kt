package com.example.ui.screens

/** Maps a list index to the key of the medication item at that index. */
internal fun <T> medicationItemsKey(key: (T) -> Any, items: List<T>): (index: Int) -> Any = { index ->
    key(items[index])
}
