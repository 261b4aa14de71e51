/*
 * Holds imported cards with counts of data rows read and rejected.
 */
package com.obnevik.colormatch

data class PantoneImportResult(
    val colors: List<ColorCard>,
    val sourceRowCount: Int,
    val skippedRowCount: Int,
    val errors: List<String>
)
