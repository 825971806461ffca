package com.example.ui.screens

/** Default content type for medication list items: none. */
internal fun medicationItemsNullContentType(item: Any?): Nothing? = null
