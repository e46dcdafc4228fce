/*
 * Posts an exported chat for import, with filename and contact name plus the raw text, the base64
 * zip, or both.
 */
package com.raldalix.app.data

internal suspend fun RaldalixApiClient.importExportedChat(
    filename: String,
    contactName: String,
    rawText: String?,
    base64Zip: String?,
): ImportChatResponse {
    val body = mutableMapOf<String, Any>(
        "filename" to filename,
        "contactName" to contactName,
    )
    // Null or blank payloads are left out of the body rather than sent as empty fields.
    if (!rawText.isNullOrBlank()) body["rawText"] = rawText
    if (!base64Zip.isNullOrBlank()) body["base64Zip"] = base64Zip
    return executeJsonResilient(
        ImportChatResponse::class.java,
        "/api/conversations/import-export",
        "POST",
        body,
    )
}
