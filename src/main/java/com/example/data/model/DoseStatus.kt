/*
 * Lists the states a dose can be in, each with a readable name.
 */
package com.example.data.model

enum class DoseStatus(val displayName: String) {
    PENDING("Pending"),
    TAKEN("Taken"),
    SKIPPED("Skipped"),
    SNOOZED("Snoozed"),
    MISSED("Missed")
}
