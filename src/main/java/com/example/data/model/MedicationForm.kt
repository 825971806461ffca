/*
 * Lists dosage forms, each pairing a readable name with an icon key string.
 */
package com.example.data.model

enum class MedicationForm(val displayName: String, val iconKey: String) {
    TABLET("Tablet", "pill"),
    CAPSULE("Capsule", "capsule"),
    SYRUP("Syrup / Liquid", "liquid"),
    INJECTION("Injection", "syringe"),
    DROPS("Eye / Ear Drops", "drops"),
    INHALER("Inhaler", "inhaler"),
    CREAM("Ointment / Cream", "cream"),
    PATCH("Skin Patch", "patch"),
    /**
     * Catch-all for any form not listed above, using the generic key.
     */
    OTHER("Other", "medication")
}
