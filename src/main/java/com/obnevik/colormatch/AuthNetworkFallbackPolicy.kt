package com.obnevik.colormatch

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Decides which URLs a request may try and when a failed attempt may move on to the next one.
 * Errors with a server answer (CloudHttpException) never move on.
 */
object AuthNetworkFallbackPolicy {
    /**
     * Full URLs to try in order; only the given one.
     */
    fun apiCandidates(url: String): List<String> = listOf(url)

    /**
     * A GET may also move on after a timeout, since repeating a read changes nothing.
     */
    fun mayRetryReadOnCompatibility(error: Throwable): Boolean =
        mayRetryOnCompatibility(error) || error is SocketTimeoutException

    /**
     * A POST moves on only when the request cannot have reached the server: no host, no
     * connection, or a failed TLS handshake.
     */
    fun mayRetryOnCompatibility(error: Throwable): Boolean =
        error is UnknownHostException ||
            error is ConnectException ||
            error is NoRouteToHostException ||
            error is SSLException
}
