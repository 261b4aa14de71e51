package com.obnevik.colormatch

/**
 * The exception message is "HTTP $status: $userMessage", for example "HTTP 404: x".
 * currentRevision stays null unless it is passed in.
 */
internal class CloudHttpException(
    val status: Int,
    serverMessage: String,
    val currentRevision: Int? = null,
    body: String = ""
) : IllegalStateException("HTTP $status: $serverMessage") {
    val userMessage: String = serverMessage
    val rawBody: String = body
}
