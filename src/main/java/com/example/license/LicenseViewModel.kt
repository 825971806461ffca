/*
 * Exposes license, trial and update status to the UI as read-only state flows, driven by a
 * LicenseManager built on the application context. Each action launches a coroutine in
 * viewModelScope, raises isBusy, calls the manager, then re-reads getCurrentState() and sets
 * message or dialog flags from the returned Result. Construction runs the startup sequence at
 * once: verify an activation, else fall back to the trial check, then check for updates. The
 * dialog and message flows are plain flags that the UI lowers through the small open, close,
 * dismiss and clear methods.
 */
package com.example.license

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LicenseViewModel(application: Application) : AndroidViewModel(application) {

    private val licenseManager = LicenseManager(application.applicationContext)

    /**
     * Seeded synchronously from getCurrentState() so collectors see a state before any startup
     * check finishes; every later action re-reads the manager after calling it instead of deriving
     * the state from the call's return value.
     */
    private val _licenseState = MutableStateFlow<LicenseState>(licenseManager.getCurrentState())
    val licenseState: StateFlow<LicenseState> = _licenseState.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    private val _showTrialDialog = MutableStateFlow(false)
    val showTrialDialog: StateFlow<Boolean> = _showTrialDialog.asStateFlow()

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    private val _showActivationDialog = MutableStateFlow(false)
    val showActivationDialog: StateFlow<Boolean> = _showActivationDialog.asStateFlow()

    private val _showLicenseStatusDialog = MutableStateFlow(false)
    val showLicenseStatusDialog: StateFlow<Boolean> = _showLicenseStatusDialog.asStateFlow()

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    private val _manualUpdateMessage = MutableStateFlow<String?>(null)
    val manualUpdateMessage: StateFlow<String?> = _manualUpdateMessage.asStateFlow()

    init {
        // Runs for each new instance, so each time the view model is created the activation, trial
        // and update checks are repeated.
        performStartupChecks()
    }

    /**
     * The whole sequence sits in one try, so an exception in the license checks also skips the
     * update check, and the catch shows nothing to the user.
     */
    fun performStartupChecks() {
        viewModelScope.launch {
            _isBusy.value = true
            try {
                // Step 1: Verify stored signed token
                val isActivated = licenseManager.isActivated()
                if (isActivated) {
                    // An activated device that fails verification falls back to checkTrial; in
                    // that path only a rollback result is surfaced, so an expired or
                    // internet-required trial sets no message here.
                    val valid = licenseManager.verify()
                    _licenseState.value = licenseManager.getCurrentState()
                    if (!valid) {
                        // Verification failed, fall back to the trial check
                        val trialResult = licenseManager.checkTrial()
                        _licenseState.value = licenseManager.getCurrentState()
                        
                        trialResult.onSuccess { res ->
                            if (res.isRollbackDetected) {
                                _errorMessage.value = res.message
                            }
                        }
                    }
                } else {
                    // Step 2: Not activated, check the trial
                    val trialResult = licenseManager.checkTrial()
                    _licenseState.value = licenseManager.getCurrentState()
                    
                    // The flags are checked in order: requiresInternetInit wins over trialActive,
                    // which wins over isRollbackDetected; a result with none of them set leaves
                    // every flow but the state unchanged.
                    trialResult.onSuccess { res ->
                        if (res.requiresInternetInit) {
                            _errorMessage.value = res.message
                        } else if (res.trialActive) {
                            // Show trial welcome dialog
                            _showTrialDialog.value = true
                        } else if (res.isRollbackDetected) {
                            _errorMessage.value = res.message
                        }
                    }
                }

                // Runs after either branch; a null info leaves updateInfo as it was, and a failed
                // Result is ignored without a message.
                val updateResult = licenseManager.checkUpdate()
                updateResult.onSuccess { info ->
                    if (info != null) {
                        _updateInfo.value = info
                        if (info.hasUpdate) {
                            _showUpdateDialog.value = true
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore errors
            } finally {
                // Cleared in finally so the busy flag drops even when an exception was caught.
                _isBusy.value = false
            }
        }
    }

    /**
     * Repeats only the trial check, clearing any old error first; unlike startup, a result with no
     * flag set is reported as an expired trial, and exceptions become the error message.
     */
    fun retryInitialHandshake() {
        viewModelScope.launch {
            _isBusy.value = true
            _errorMessage.value = null
            try {
                val trialResult = licenseManager.checkTrial()
                _licenseState.value = licenseManager.getCurrentState()
                
                trialResult.onSuccess { res ->
                    if (res.requiresInternetInit) {
                        _errorMessage.value = res.message
                    } else if (res.trialActive) {
                        _showTrialDialog.value = true
                        _successMessage.value = "Trial activated! DoseGuard is now ready for offline use."
                    } else if (res.isRollbackDetected) {
                        _errorMessage.value = res.message
                    } else {
                        _errorMessage.value = "Trial has expired on this hardware device."
                    }
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Connection failed. Please check internet connection."
            } finally {
                _isBusy.value = false
            }
        }
    }

    /**
     * onResult receives true with the manager's message on success, or false with the exception
     * message, falling back to "Activation failed." when that message is null.
     */
    fun activateLicense(key: String, onResult: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            _isBusy.value = true
            _errorMessage.value = null
            _successMessage.value = null

            val result = licenseManager.activate(key)
            result.onSuccess { message ->
                _licenseState.value = licenseManager.getCurrentState()
                _successMessage.value = message
                _showActivationDialog.value = false
                _showTrialDialog.value = false
                // isBusy is cleared in each branch before onResult runs, so the callback observes
                // the view model as idle.
                _isBusy.value = false
                onResult?.invoke(true, message)
            }.onFailure { exception ->
                val errorMsg = exception.message ?: "Activation failed."
                _errorMessage.value = errorMsg
                _isBusy.value = false
                onResult?.invoke(false, errorMsg)
            }
        }
    }

    /**
     * Deactivates, then re-runs the trial check so the license state matches a device with no
     * activation; the trial Result itself is discarded.
     */
    fun deactivateDevice(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            _isBusy.value = true
            licenseManager.deactivate()
            // Re-evaluate the trial so the local state reflects the unlinked device
            licenseManager.checkTrial()
            _licenseState.value = licenseManager.getCurrentState()
            _showLicenseStatusDialog.value = false
            _isBusy.value = false
            _successMessage.value = "Device unlinked successfully."
            // onComplete runs only after the state, dialog flag and success message are all
            // updated.
            onComplete?.invoke()
        }
    }

    /**
     * Unlike the startup check, a null info overwrites updateInfo with null, and every outcome
     * writes a message to manualUpdateMessage for the caller to show and later clear.
     */
    fun checkForUpdatesManually() {
        viewModelScope.launch {
            _isBusy.value = true
            _manualUpdateMessage.value = null
            val res = licenseManager.checkUpdate()
            res.onSuccess { info ->
                _updateInfo.value = info
                if (info != null && info.hasUpdate) {
                    _showUpdateDialog.value = true
                    _manualUpdateMessage.value = "New update available: v${info.latestVersion}"
                } else {
                    _manualUpdateMessage.value = "You are on the latest version (v1.0.1)."
                }
            }.onFailure {
                _manualUpdateMessage.value = "Could not reach update server. Please check internet."
            }
            // Reached after either branch, so isBusy drops whether the server answered or the
            // Result failed.
            _isBusy.value = false
        }
    }

    fun dismissTrialDialog() {
        _showTrialDialog.value = false
    }

    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
    }

    /**
     * Both messages are cleared before the dialog opens so the outcome of an earlier attempt does
     * not appear in the new dialog.
     */
    fun openActivationDialog() {
        _errorMessage.value = null
        _successMessage.value = null
        _showActivationDialog.value = true
    }

    fun closeActivationDialog() {
        _showActivationDialog.value = false
    }

    fun openLicenseStatusDialog() {
        _showLicenseStatusDialog.value = true
    }

    fun closeLicenseStatusDialog() {
        _showLicenseStatusDialog.value = false
    }

    fun clearManualUpdateMessage() {
        _manualUpdateMessage.value = null
    }

    /**
     * Clears only the error and success messages; manualUpdateMessage has its own clear method.
     */
    fun clearMessages() {
        _errorMessage.value = null
        _successMessage.value = null
    }
}
