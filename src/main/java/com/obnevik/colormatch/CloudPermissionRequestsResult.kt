/*
 * Carries a success flag, a message and a list of permission requests, empty by default.
 */
package com.obnevik.colormatch

data class CloudPermissionRequestsResult(
    val ok: Boolean,
    val message: String,
    val items: List<CloudPermissionRequest> = emptyList()
)
