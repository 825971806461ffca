package com.example.ui.screens

/** Maps a list index to the content type of the history item at that index. */
internal fun <T> historyItemsContentType(contentType: (T) -> Any?, items: List<T>): (index: Int) -> Any? = { index ->
    contentType(items[index])
}
