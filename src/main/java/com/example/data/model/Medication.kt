/*
 * Describes a medication with its form, meal timing, prescriber and pharmacy details, and stock
 * counts for refills.
 */
package com.example.data.model

/**
 * Default stock of 30 at one pill per dose covers 30 doses; createdAt is stamped when the instance
 * is built.
 */
data class Medication(
    val id: Long = 0,
    val name: String,
    val dosage: String,
    val form: MedicationForm = MedicationForm.TABLET,
    val instructions: DoseInstruction = DoseInstruction.WITH_FOOD,
    val colorHex: String = "#00838F",
    val purpose: String = "",
    val doctorName: String = "",
    val rxNumber: String = "",
    val pharmacyContact: String = "",
    val totalStock: Int = 30,
    val refillThreshold: Int = 5,
    val pillsPerDose: Int = 1,
    val refillAlertEnabled: Boolean = true,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
