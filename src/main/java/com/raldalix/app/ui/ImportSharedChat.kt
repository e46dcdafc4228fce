package com.raldalix.app.ui

import android.net.Uri
import android.util.Base64
import android.widget.Toast

suspend fun MainActivity.importSharedChat(streamUri: Uri?, extraSubject: String?, sharedText: String?) {
    try {
        // With no stream, the shared text is sent as-is, possibly null, under a fixed file name.
        val response = if (streamUri == null) {
            api.importExportedChat(
                rawText = sharedText,
                filename = "shared_chat.txt",
                contactName = extraSubject.orEmpty()
            )
        } else {
            val displayName = resolveDisplayName(streamUri)
            val rawBytes = contentResolver.openInputStream(streamUri)?.use { it.readBytes() }
                ?: throw IllegalStateException("Could not read shared chat file.")

            // ZIP archives start with the "PK" signature.
            val looksZip = displayName.endsWith(".zip", ignoreCase = true) ||
                (rawBytes.size >= 2 && rawBytes[0] == 'P'.code.toByte() && rawBytes[1] == 'K'.code.toByte())

            // Either the name or the leading bytes can mark a ZIP, so an archive without a .zip
            // name is still sent as single-line Base64.
            if (looksZip) {
                api.importExportedChat(
                    base64Zip = Base64.encodeToString(rawBytes, Base64.NO_WRAP),
                    filename = displayName,
                    contactName = extraSubject.orEmpty()
                )
            } else {
                // Non-ZIP files are decoded as UTF-8; invalid bytes become replacement characters.
                api.importExportedChat(
                    rawText = String(rawBytes, Charsets.UTF_8),
                    filename = displayName,
                    contactName = extraSubject.orEmpty()
                )
            }
        }

        Toast.makeText(
            this,
            "Imported ${response.insertedCount} new msgs (${response.totalCount} total) for ${response.contactName}.",
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Exception) {
        Toast.makeText(this, "Chat import failed: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
