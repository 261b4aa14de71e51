/*
 * Holds a success flag and message with raw JSON records; records, cursor and hasMore default to
 * empty, zero or false when only the flag and message are given.
 */
package com.obnevik.colormatch

import org.json.JSONArray

data class CloudMeasurementsResult(
    val ok: Boolean,
    val message: String,
    val records: JSONArray = JSONArray(),
    val nextUpdatedAt: Long = 0L,
    val nextId: String = "",
    val hasMore: Boolean = false
)
