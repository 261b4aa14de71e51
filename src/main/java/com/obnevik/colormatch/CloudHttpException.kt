/*
 * HTTP failure whose exception message reads "HTTP status: userMessage"; revision and body are
 * optional.
 */
package com.obnevik.colormatch

internal class CloudHttpException(
    val status: Int,
    val userMessage: String,
    val currentRevision: Int? = null,
    val rawBody: String = ""
) : IllegalStateException("HTTP $status: $userMessage")
