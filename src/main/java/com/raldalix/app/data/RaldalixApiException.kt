/*
 * Carries a numeric code and an optional error code alongside the message.
 */
package com.raldalix.app.data

class RaldalixApiException(
  val code: Int,
  message: String,
  val errorCode: String? = null,
) : Exception(message)
