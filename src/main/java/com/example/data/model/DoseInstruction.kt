/*
 * Lists the meal-timing rules for taking a dose, each pairing a short label with a longer tip
 * sentence.
 */
package com.example.data.model

enum class DoseInstruction(val label: String, val tip: String) {
    BEFORE_MEAL("Before meal", "Take 30 mins before eating"),
    WITH_FOOD("With food", "Take during or right after a meal"),
    AFTER_MEAL("After meal", "Take 30 mins after eating"),
    /**
     * Its tip gives a 1-2 hour window rather than a fixed gap.
     */
    EMPTY_STOMACH("Empty stomach", "Take 1-2 hours before or after meals"),
    BEFORE_BED("Before bedtime", "Take right before sleeping"),
    ANYTIME("Any time", "No meal timing restrictions")
}
