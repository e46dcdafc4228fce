package com.raldalix.app.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.buildApkShareFile(versionName: String): File = withContext(Dispatchers.IO) {
    val shareDir = File(cacheDir, "shares").apply { mkdirs() }
    // Old shared copies are removed so they do not accumulate in the cache.
    shareDir.listFiles()?.forEach { it.delete() }

    val installedApk = File(applicationInfo.sourceDir)
    if (!installedApk.exists() || !installedApk.canRead()) {
        throw IllegalStateException("Installed APK could not be accessed.")
    }

    // For example, "1.2 beta/3" becomes "1.2_beta_3".
    val safeVersion = versionName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    val shareFile = File(shareDir, "whatsapp-raldalix-v${safeVersion}.apk")
    installedApk.copyTo(shareFile, overwrite = true)
    shareFile
}
