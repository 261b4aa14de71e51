/*
 * Describes a stored source file behind a formula: hash, name, type, size, OCR text and engine
 * results, import and review times and users, device-local by default.
 */
package com.obnevik.colormatch

data class FormulaEvidence(
    val id: String,
    val localRelativePath: String = "",
    val sha256: String,
    val originalFileName: String,
    val mimeType: String,
    val byteSize: Long,
    val rawOcrText: String = "",
    val ocrEngine: String = "",
    val ocrConfidence: Double = 0.0,
    val importedAtMillis: Long = 0L,
    val reviewedAtMillis: Long = 0L,
    val importedBy: String = "",
    val reviewedBy: String = "",
    val deviceLocalOnly: Boolean = true
)
