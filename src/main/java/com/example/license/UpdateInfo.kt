package com.example.license

/**
 * What the licence server says of the latest release; hasUpdate is true when it is newer than
 * this build.
 */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val appName: String,
    val latestVersion: String,
    val currentVersion: String,
    val minRequirements: String,
    val downloadUrl: String,
    val fileSize: String,
    val features: String
)
