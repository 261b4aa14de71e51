/*
 * Pairs an ok flag and message with binary content; other fields default empty.
 */
package com.obnevik.colormatch

data class CloudBinaryResult(
    val ok: Boolean,
    val message: String,
    val evidenceId: String = "",
    val sha256: String = "",
    val mimeType: String = "",
    val bytes: ByteArray = byteArrayOf()
)
