/*
 * Detected table edges plus pixel bands for rows and columns.
 */
package com.obnevik.colormatch

data class FormulaErpGridGeometry(
    val tableTop: Int,
    val dataTop: Int,
    val rows: List<FormulaErpPixelBand>,
    val columns: List<FormulaErpPixelBand>,
)
