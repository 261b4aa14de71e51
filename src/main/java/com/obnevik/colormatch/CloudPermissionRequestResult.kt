/*
 * Pairs a success flag and a message with an optional single permission request.
 */
package com.obnevik.colormatch

data class CloudPermissionRequestResult(
    val ok: Boolean,
    val message: String,
    val item: CloudPermissionRequest? = null
)
