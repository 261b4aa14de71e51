package com.obnevik.colormatch

/**
 * skippedRows includes replaced duplicates, and errors holds at most 20 messages.
 */
data class FormulaImportResult(
    val formulas: List<Formula>,
    val totalRows: Int,
    val skippedRows: Int,
    val errors: List<String>
)
