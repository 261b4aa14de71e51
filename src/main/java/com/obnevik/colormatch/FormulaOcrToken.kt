/*
 * One recognized text box with pixel bounds; the center coordinates and a height of at least 1 are
 * derived from those bounds.
 */
package com.obnevik.colormatch

data class FormulaOcrToken(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    val centerX: Double get() = (left + right) / 2.0
    val centerY: Double get() = (top + bottom) / 2.0
    val height: Int get() = (bottom - top).coerceAtLeast(1)
}
