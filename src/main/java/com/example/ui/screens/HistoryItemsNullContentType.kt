package com.example.ui.screens

/** Default content type for history list items: none. */
internal fun historyItemsNullContentType(item: Any?): Nothing? = null
