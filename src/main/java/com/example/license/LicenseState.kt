/*
 * An immutable snapshot of activation and trial status, with defaults for an unactivated FREE
 * install; isAuthorized turns the flags into one access decision.
 */
package com.example.license

data class LicenseState(
    val isActivated: Boolean = false,
    val licenseKey: String = "",
    val tier: String = "FREE",
    val expiresAt: String = "Lifetime",
    val customerName: String = "",
    val token: String = "",
    val maxDevices: Int = 1,
    
    val lastVerifiedAt: Long = 0L,
    
    val isTrialActive: Boolean = false,
    val trialDaysLeft: Int = 7,
    val isTrialChecked: Boolean = false,
    val isTrialInitialized: Boolean = false,
    val isHandshakeRequired: Boolean = false,
    val trialExpiresEpoch: Long = 0L,
    val trialLastKnownEpoch: Long = 0L,
    val clockRollbackDetected: Boolean = false,
    val trialToken: String = "",
    val trialMessage: String = "",
    
    val deviceId: String = "",
    val deviceModel: String = ""
) {
    /**
     * An activation always grants access; without one, the trial counts only if it is initialized
     * and active and no clock rollback is flagged, so an active trial with a rollback gives false.
     */
    val isAuthorized: Boolean
        get() = isActivated || (isTrialInitialized && isTrialActive && !clockRollbackDetected)
}
