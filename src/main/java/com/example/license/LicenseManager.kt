package com.example.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps license and trial state in one private preferences file, and every getter reads that file
 * directly; the suspend methods (activate, verify, deactivate, checkTrial, checkUpdate) affect
 * what later getters and getCurrentState report only through the values they write there.
 */
class LicenseManager(private val context: Context) {
    /**
     * Holds license keys, trial keys and hardware_uuid together; deactivate resets only the
     * license keys, so trial keys, max_devices and hardware_uuid keep their values across a
     * deactivation.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)

    // LicenseConfig.LICENSE_SERVER_URL, unless the host sets doseguard.license_server_url
    private val serverUrl: String
        get() = System.getProperty("doseguard.license_server_url") ?: LicenseConfig.LICENSE_SERVER_URL

    // When set, postJson fails as if the device were offline
    var simulatedNetworkFailure: Boolean = false

    /**
     * Checks three sources in order: ANDROID_ID first, then the stored hardware_uuid, then a new
     * random UUID that is stored for later calls. A usable ANDROID_ID always wins over the stored
     * UUID. getCurrentState and every request payload call this, so the first call may be what
     * writes hardware_uuid.
     */
    fun getDeviceId(): String {
        // Primary: ANDROID_ID
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") { // Reject a known fixed ID value
            return androidId
        }
        // Secondary: Persistent randomly generated UUID cached in local preferences
        val cachedUuid = prefs.getString("hardware_uuid", null)
        if (!cachedUuid.isNullOrBlank()) {
            return cachedUuid
        }
        // Fallback: Generate and save a new UUID
        val newUuid = UUID.randomUUID().toString()
        prefs.edit().putString("hardware_uuid", newUuid).apply()
        return newUuid
    }

    /**
     * Produces "<MANUFACTURER> <MODEL> (Android <RELEASE>)" and is sent with the activate and
     * check_trial requests.
     */
    fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
    }

    /**
     * Defaults describe a fresh install: not activated, tier FREE, expiry "Lifetime", one device
     * and last_verified_at 0, which checkOfflineGracePeriod treats as never verified.
     */
    fun isActivated(): Boolean = prefs.getBoolean("is_activated", false)
    fun getSavedKey(): String? = prefs.getString("license_key", null)
    fun getTier(): String = prefs.getString("tier", "FREE") ?: "FREE"
    fun getExpiresAt(): String = prefs.getString("expires_at", "Lifetime") ?: "Lifetime"
    fun getCustomerName(): String = prefs.getString("customer_name", "") ?: ""
    fun getToken(): String = prefs.getString("token", "") ?: ""
    fun getMaxDevices(): Int = prefs.getInt("max_devices", 1)
    fun getLastVerifiedAt(): Long = prefs.getLong("last_verified_at", 0L)

    /**
     * These read the cache that checkTrial and evaluateOfflineTrial write; the default of 7 for
     * cached_trial_days only shows before any trial evaluation has stored a count.
     */
    fun isTrialActive(): Boolean = prefs.getBoolean("cached_trial_active", false)
    fun getTrialDaysLeft(): Int = prefs.getInt("cached_trial_days", 7)
    fun isTrialChecked(): Boolean = prefs.getBoolean("trial_checked", false)
    /**
     * trial_initialized becomes true only after a parsed check_trial server response, even one
     * that reports the trial as inactive; evaluateOfflineTrial relies on it before trusting the
     * cached epochs.
     */
    fun isTrialInitialized(): Boolean = prefs.getBoolean("trial_initialized", false)
    fun isClockRollbackDetected(): Boolean = prefs.getBoolean("clock_rollback_detected", false)
    fun getTrialExpiresEpoch(): Long = prefs.getLong("trial_expires_epoch", 0L)
    fun getTrialLastKnownEpoch(): Long = prefs.getLong("trial_last_known_epoch", 0L)
    fun getTrialToken(): String = prefs.getString("trial_token", "") ?: ""
    fun getTrialMessage(): String = prefs.getString("cached_trial_message", "") ?: ""

    /**
     * Builds a snapshot by reading each key separately, so it is not atomic against writes running
     * on another thread. isHandshakeRequired is derived: a fresh install (trial not initialized,
     * not activated) gives true, and either flag being set gives false.
     */
    fun getCurrentState(): LicenseState {
        val isTrialInit = isTrialInitialized()
        val activated = isActivated()
        return LicenseState(
            isActivated = activated,
            licenseKey = getSavedKey() ?: "",
            tier = getTier(),
            expiresAt = getExpiresAt(),
            customerName = getCustomerName(),
            token = getToken(),
            maxDevices = getMaxDevices(),
            lastVerifiedAt = getLastVerifiedAt(),
            isTrialActive = isTrialActive(),
            trialDaysLeft = getTrialDaysLeft(),
            isTrialChecked = isTrialChecked(),
            isTrialInitialized = isTrialInit,
            isHandshakeRequired = !isTrialInit && !activated,
            trialExpiresEpoch = getTrialExpiresEpoch(),
            trialLastKnownEpoch = getTrialLastKnownEpoch(),
            clockRollbackDetected = isClockRollbackDetected(),
            trialToken = getTrialToken(),
            trialMessage = getTrialMessage(),
            deviceId = getDeviceId(),
            deviceModel = getDeviceModel()
        )
    }
    /**
     * Normalizes the key first, so " abcd-12 " becomes "ABCD-12", and runs the request on the IO
     * dispatcher. Only a response with success true writes prefs; a rejection or any exception
     * leaves the stored license untouched and comes back as Result.failure.
     */
    suspend fun activate(key: String): Result<String> = withContext(Dispatchers.IO) {
        val trimmedKey = key.trim().uppercase()
        // The labelled return is needed to leave the withContext lambda rather than the enclosing
        // function.
        if (trimmedKey.isEmpty()) return@withContext Result.failure(IllegalArgumentException("License key cannot be empty."))

        try {
            val payload = JSONObject().apply {
                put("action", "activate")
                put("app_slug", "doseguard")
                put("license_key", trimmedKey)
                put("device_id", getDeviceId())
                put("device_model", getDeviceModel())
                // The same "1.0.1" literal is used as the current version in checkUpdate, so the
                // two must be changed together.
                put("app_version", "1.0.1")
            }

            val responseStr = postJson(serverUrl, payload)
            val json = JSONObject(responseStr)

            // optBoolean gives false for a missing or non-boolean "success", so such responses
            // take the failure branch.
            if (json.optBoolean("success")) {
                prefs.edit().apply {
                    putBoolean("is_activated", true)
                    putString("license_key", trimmedKey)
                    // Fields the server leaves out fall back to these defaults, e.g. a response
                    // with only success true stores tier PRO and expiry "Lifetime".
                    putString("tier", json.optString("tier", "PRO"))
                    putString("expires_at", json.optString("expires_at", "Lifetime"))
                    putString("customer_name", json.optString("customer_name", "Valued Customer"))
                    putString("token", json.optString("token", ""))
                    putInt("max_devices", json.optInt("max_devices", 1))
                    // This timestamp is the starting point for the 7-day offline grace period
                    // checked in checkOfflineGracePeriod.
                    putLong("last_verified_at", System.currentTimeMillis())
                }.apply()
                Result.success(json.optString("message", "License Activated Successfully!"))
            } else {
                Result.failure(Exception(json.optString("error", "Activation failed. Please check your key.")))
            }
        } catch (e: Exception) {
            // Any exception, including a non-JSON body from JSONObject, is reported by its
            // message; the connection text is used only when that message is null.
            Result.failure(Exception(e.message ?: "Unable to connect to license server. Please check your internet connection."))
        }
    }

    /**
     * Returns false without any request when not activated or no key is stored. A successful
     * response refreshes last_verified_at, tier and expiry, and a thrown exception falls back to
     * checkOfflineGracePeriod.
     */
    suspend fun verify(): Boolean = withContext(Dispatchers.IO) {
        val key = getSavedKey()
        if (!isActivated() || key.isNullOrBlank()) return@withContext false

        try {
            val payload = JSONObject().apply {
                put("action", "verify")
                put("app_slug", "doseguard")
                put("license_key", key)
                put("device_id", getDeviceId())
            }

            val responseStr = postJson(serverUrl, payload)
            val json = JSONObject(responseStr)

            if (json.optBoolean("success")) {
                // Refresh last verified time and tier metadata
                prefs.edit().apply {
                    putLong("last_verified_at", System.currentTimeMillis())
                    // getTier() and getExpiresAt() are read before this editor is applied, so a
                    // field the server omits keeps its stored value.
                    putString("tier", json.optString("tier", getTier()))
                    putString("expires_at", json.optString("expires_at", getExpiresAt()))
                }.apply()
                true
            } else {
                val status = json.optString("status", "")
                // Rejected by the server: clear the local activation
                if (status == "UNBOUND" || status == "EXPIRED" || status == "SUSPENDED" || status == "REVOKED" ||
                    !json.optBoolean("success")
                ) {
                    // A non-success response reaching this point clears only is_activated;
                    // license_key and the other license fields remain stored, so getSavedKey()
                    // still returns the key while isActivated() is false.
                    prefs.edit().putBoolean("is_activated", false).apply()
                    false
                } else {
                    checkOfflineGracePeriod()
                }
            }
        } catch (e: Exception) {
            // Server unreachable or invalid response: check grace period validity
            checkOfflineGracePeriod()
        }
    }

    /**
     * Allows offline use for 604_800_000 ms, which is 7 × 86_400_000. Example: last verified 8
     * days ago gives elapsed 691_200_000, which exceeds the limit, so the flag is cleared and
     * false is returned; 6 days ago returns true with nothing written.
     */
    private fun checkOfflineGracePeriod(): Boolean {
        if (!isActivated()) return false
        val lastVerified = getLastVerifiedAt()
        // A zero timestamp with the flag still set is accepted with no age check.
        if (lastVerified == 0L) return true // Never verified yet

        // If the clock is set earlier than the last verification, elapsed is negative and the
        // check passes.
        val elapsed = System.currentTimeMillis() - lastVerified
        // Allow offline access for up to 7 days
        if (elapsed > 604_800_000L) {
            // Grace period expired: revoke local activation
            prefs.edit().putBoolean("is_activated", false).apply()
            return false
        }
        return true
    }

    /**
     * Tells the server on a best-effort basis, then clears the license locally whether or not that
     * request succeeded, so every call returns success. Unlike the other actions, this payload
     * carries no app_slug.
     */
    suspend fun deactivate(): Result<String> = withContext(Dispatchers.IO) {
        val key = getSavedKey() ?: ""
        try {
            // After one deactivation the key is stored as "", so a repeated call skips the request
            // and only rewrites the cleared values.
            if (key.isNotEmpty()) {
                val payload = JSONObject().apply {
                    put("action", "deactivate")
                    put("license_key", key)
                    put("device_id", getDeviceId())
                }
                postJson(serverUrl, payload)
            }
        } catch (e: Exception) {
            // Ignore errors so the local license is still cleared
        }

        // Clear the stored license
        prefs.edit().apply {
            putBoolean("is_activated", false)
            putString("license_key", "")
            putString("tier", "FREE")
            putString("expires_at", "Lifetime")
            putString("customer_name", "")
            putString("token", "")
            putLong("last_verified_at", 0L)
        }.apply()
        
        Result.success("Device unregistered successfully.")
    }

    /**
     * An activated install gets a "Licensed" result without any request, and forceOffline goes
     * straight to the local evaluation. Otherwise it asks the server and falls back to
     * evaluateOfflineTrial on any exception. Every path returns Result.success, so callers read
     * the outcome from the TrialResult fields.
     */
    suspend fun checkTrial(forceOffline: Boolean = false): Result<TrialResult> = withContext(Dispatchers.IO) {
        if (isActivated()) {
            return@withContext Result.success(TrialResult(
                success = true,
                trialActive = false,
                daysLeft = 0,
                message = "Licensed",
                requiresInternetInit = false
            ))
        }

        if (forceOffline) {
            return@withContext Result.success(evaluateOfflineTrial())
        }

        try {
            val payload = JSONObject().apply {
                put("action", "check_trial")
                put("app_slug", "doseguard")
                put("app_name", "DoseGuard")
                put("device_id", getDeviceId())
                put("device_model", getDeviceModel())
            }

            val responseStr = postJson(serverUrl, payload)
            val json = JSONObject(responseStr)
            
            val active = json.optBoolean("trial_active", false)
            // When fields are missing, an active trial defaults to 7 days and an expiry of now + 7
            // × 86_400_000 = now + 604_800_000 ms, and an inactive trial defaults to 0 days with
            // the expiry set to now.
            val daysLeft = json.optInt("days_left", if (active) 7 else 0)
            val message = json.optString("message", if (active) "Trial is active ($daysLeft days remaining)." else "Trial expired.")
            val expiresEpoch = json.optLong("trial_expires_epoch", System.currentTimeMillis() + (daysLeft * 86_400_000L))
            val trialToken = json.optString("token", "")

            // A server answer resets the rollback flag and records the current clock as the last
            // known time, so the next offline check measures rollback against this moment.
            prefs.edit().apply {
                putBoolean("trial_initialized", true)
                putBoolean("cached_trial_active", active)
                putInt("cached_trial_days", daysLeft)
                putString("cached_trial_message", message)
                putLong("trial_expires_epoch", expiresEpoch)
                putString("trial_token", trialToken)
                putLong("trial_last_known_epoch", System.currentTimeMillis())
                putBoolean("clock_rollback_detected", false)
                putBoolean("trial_checked", true)
            }.apply()

            Result.success(TrialResult(
                success = json.optBoolean("success", true),
                trialActive = active,
                daysLeft = daysLeft,
                message = message,
                requiresInternetInit = false,
                expiresEpoch = expiresEpoch,
                trialToken = trialToken,
                isRollbackDetected = false
            ))
        } catch (e: Exception) {
            // Network or parse failure: evaluate the cached trial offline
            Result.success(evaluateOfflineTrial())
        }
    }

    /**
     * Runs its checks in a fixed order: initialization, clock rollback, expiry, then remaining
     * days. The now parameter lets callers evaluate against a chosen time. Only the final branch
     * advances trial_last_known_epoch.
     */
    fun evaluateOfflineTrial(now: Long = System.currentTimeMillis()): TrialResult {
        if (!isTrialInitialized()) {
            return TrialResult(
                success = false,
                trialActive = false,
                daysLeft = 0,
                message = "One-time internet connection required to start your free trial.",
                requiresInternetInit = true
            )
        }

        // Verify clock rollback
        val lastKnown = getTrialLastKnownEpoch()
        val expiresEpoch = getTrialExpiresEpoch()
        
        // Allows a 60_000 ms tolerance. With lastKnown 1_000_000, now 939_999 is flagged and
        // 940_000 is not. The rollback flag set here is cleared only by a later server check_trial
        // response.
        if (lastKnown > 0L && now < lastKnown - 60_000L) {
            // Anti-tamper: System clock rolled back
            prefs.edit().putBoolean("clock_rollback_detected", true)
                .putBoolean("cached_trial_active", false).apply()
            return TrialResult(
                success = false,
                trialActive = false,
                daysLeft = 0,
                message = "Clock rollback detected. Please restore correct device time.",
                isRollbackDetected = true
            )
        }

        // Verify trial expiry
        if (expiresEpoch > 0L && now >= expiresEpoch) {
            prefs.edit().putBoolean("cached_trial_active", false).putInt("cached_trial_days", 0).apply()
            return TrialResult(
                success = true,
                trialActive = false,
                daysLeft = 0,
                message = "Trial has expired.",
                expiresEpoch = expiresEpoch
            )
        }

        // Still within trial
        val remainingMs = if (expiresEpoch > 0L) expiresEpoch - now else 0L
        // Rounds up partial days: 129_600_000 ms (1.5 days) gives 2, and a single remaining
        // millisecond gives 1. With no stored expiry, remainingMs is 0 and the trial shows 1 day.
        val daysLeft = if (remainingMs > 0L) {
            Math.ceil(remainingMs / 86_400_000.0).toInt()
        } else {
            1
        }

        // Advance timestamp
        prefs.edit()
            .putLong("trial_last_known_epoch", maxOf(lastKnown, now))
            .putInt("cached_trial_days", daysLeft)
            .putBoolean("cached_trial_active", true)
            .apply()

        return TrialResult(
            success = true,
            trialActive = true,
            daysLeft = daysLeft,
            message = "Trial active ($daysLeft days remaining offline).",
            expiresEpoch = expiresEpoch,
            trialToken = prefs.getString("trial_token", "") ?: "",
            isRollbackDetected = false
        )
    }

    // ── Real-Version Update Engine ──────────────────────────────────────────

    suspend fun checkUpdate(): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        // Three outcomes are possible: an UpdateInfo when the server reports success,
        // Result.success(null) when it does not, and Result.failure only when the request or
        // parsing throws.
        try {
            val payload = JSONObject().apply {
                put("action", "check_update")
                put("app_slug", "doseguard")
                put("app_name", "DoseGuard")
            }

            val responseStr = postJson(serverUrl, payload)
            val json = JSONObject(responseStr)

            if (json.optBoolean("success")) {
                val latestVersion = json.optString("latest_version", "1.0.1")
                val rawDownloadUrl = json.optString("download_url", "")
                // Absolute links are used as they are, and relative ones are resolved against the
                // server URL's directory. Example: a server URL ending ".../api/license" with
                // "/files/app.apk" or "files/app.apk" both give ".../api/files/app.apk". A blank
                // value gives the store URL.
                val downloadUrl = when {
                    rawDownloadUrl.startsWith("http://") || rawDownloadUrl.startsWith("https://") -> {
                        rawDownloadUrl
                    }
                    rawDownloadUrl.isNotBlank() -> {
                        serverUrl.substringBeforeLast('/') + "/" + rawDownloadUrl.removePrefix("/")
                    }
                    else -> LicenseConfig.STORE_URL
                }
                
                // Arguments are positional, and the current version is the literal "1.0.1". A
                // missing latest_version also defaults to "1.0.1", which makes the newer-version
                // flag false.
                val update = UpdateInfo(
                    isNewerVersion(latestVersion, "1.0.1"),
                    json.optString("app_name", "DoseGuard"),
                    latestVersion,
                    "1.0.1",
                    json.optString("min_requirements", "Android 8.0+"),
                    downloadUrl,
                    json.optString("file_size", "20 MB"),
                    json.optString("features", "• Performance improvements and bug fixes.")
                )
                Result.success(update)
            } else {
                Result.success(null)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Compares dot-separated segments as numbers after dropping non-digit characters; missing
     * trailing segments count as 0. Examples: "1.0.10" vs "1.0.9" is true, "v1.2" vs "1.2.0" is
     * false (equal), and "1.0.1-beta" reads as 1.0.1. A segment too long for Int becomes 0.
     */
    fun isNewerVersion(latest: String, current: String): Boolean {
        return try {
            val latestParts = latest.trim().split(".").map { s -> s.filter { it.isDigit() }.toIntOrNull() ?: 0 }
            val currentParts = current.trim().split(".").map { s -> s.filter { it.isDigit() }.toIntOrNull() ?: 0 }
            val maxLen = maxOf(latestParts.size, currentParts.size)
            for (i in 0 until maxLen) {
                val latestPart = latestParts.getOrElse(i) { 0 }
                val currentPart = currentParts.getOrElse(i) { 0 }
                if (latestPart > currentPart) return true
                if (latestPart < currentPart) return false
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    // POSTs the JSON payload and returns the response body, including error bodies
    private fun postJson(urlString: String, payload: JSONObject): String {
        // The thrown IOException takes the same path as a real network error: activate fails with
        // this message, verify uses the grace period, and checkTrial evaluates offline.
        if (simulatedNetworkFailure) {
            throw IOException("Simulated network failure / offline mode")
        }
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            // The connect and read waits are each capped at 9000 ms, so a stalled server fails the
            // calling coroutine within roughly that time per phase.
            connectTimeout = 9000
            readTimeout = 9000
        }

        // Write JSON Body
        connection.outputStream.use { os ->
            os.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        // Reading responseCode completes the exchange. For non-2xx codes the body comes from
        // errorStream, so a server JSON error body still reaches the caller's parser; inputStream
        // is used only when errorStream is null.
        val responseCode = connection.responseCode
        val inputStream = if (responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }

        // Reads the whole body as UTF-8 text, and use closes the reader even when reading throws.
        BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { br ->
            return br.readText()
        }
    }
}
