package com.example.ui.screens

/** Maps a list index to the key of the history item at that index. */
internal fun <T> historyItemsKey(key: (T) -> Any, items: List<T>): (index: Int) -> Any = { index ->
    key(items[index])
}
