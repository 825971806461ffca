/*
 * Immutable constants that name the app and its licensing endpoints, plus an offline grace window.
 */
package com.example.license

object LicenseConfig {
    const val APP_NAME = "DoseGuard"
    const val APP_SLUG = "doseguard"
    const val APP_VERSION = "1.0.1"
    const val LICENSE_SERVER_URL = "https://license-portal.example/apps_suite/license.php"
    const val PORTAL_URL = "https://license-portal.example/apps_suite/portal.php"
    const val STORE_URL = "https://license-portal.example/apps_suite/product.php?slug=doseguard"
    
    /**
     * Evaluates to 604,800,000 ms; the trailing 1000L makes the product Long.
     */
    const val OFFLINE_GRACE_PERIOD_MILLIS: Long = 7 * 24 * 60 * 60 * 1000L // 7 Days
}
