/*
 * Carries OCR text, optional parser-ready text and layout warnings into FormulaOcrParser.parse.
 */
package com.obnevik.colormatch

data class FormulaOcrScan(
    val rawText: String,
    val parserText: String = rawText,
    val layoutWarnings: List<String> = emptyList(),
    val layoutDetected: Boolean = false
)
