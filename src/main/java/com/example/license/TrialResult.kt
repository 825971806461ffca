package com.example.license

/**
 * The outcome of a trial check, from the licence server or evaluated offline.
 */
data class TrialResult(
    val success: Boolean,
    val trialActive: Boolean,
    val daysLeft: Int,
    val message: String,
    val requiresInternetInit: Boolean = false,
    val expiresEpoch: Long = 0L,
    val trialToken: String = "",
    val isRollbackDetected: Boolean = false
)
