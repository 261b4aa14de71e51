/*
 * Wraps a success flag and message with a JSON payload and its revision details.
 */
package com.obnevik.colormatch

import org.json.JSONObject

/**
 * Only ok and message must be passed; the defaults give an empty payload, revision zero and null
 * currentRevision and statusCode.
 */
data class CloudSnapshotResult(
    val ok: Boolean,
    val message: String,
    val payload: JSONObject = JSONObject(),
    val revision: Int = 0,
    val contentHash: String = "",
    val updatedAt: Long = 0L,
    val currentRevision: Int? = null,
    val statusCode: Int? = null
)
