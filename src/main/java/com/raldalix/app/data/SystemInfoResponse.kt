/*
 * Holds one immutable snapshot of the LAN addresses, APK build details and tunnel status, with
 * data-class equality and copy.
 */
package com.raldalix.app.data

/**
 * Every property has a default, so a no-argument instance has no URLs, apkReady false and version
 * 1.0.0 with code 1.
 */
data class SystemInfoResponse(
    val lanUrls: List<String> = emptyList(),
    val primaryLanUrl: String = "",
    val apkReady: Boolean = false,
    val apkSizeBytes: Long = 0L,
    val apkUpdatedAt: String? = null,
    val apkBuildTimestamp: Long = 0L,
    val apkVersionCode: Int = 1,
    val apkVersionName: String = "1.0.0",
    val cloudflaredAvailable: Boolean = false,
    val tunnelRunning: Boolean = false,
    val tunnelMode: String? = null,
    val tunnelUrl: String? = null,
    val tunnelUpdatedAt: String? = null,
    val inviteConnectUrl: String? = null,
)
