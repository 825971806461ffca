/*
 * Dose history range choices, each with a display label and day count.
 */
package com.example.ui.screens

enum class HistoryDateRange(val label: String, val days: Int) {
    LAST_7("Last 7 Days", 7),
    LAST_30("Last 30 Days", 30),
    ALL_TIME("All Logs", 3650)
}
