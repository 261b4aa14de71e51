package com.obnevik.colormatch

/**
 * A run of pixels from start to end along one axis; size is end - start.
 */
data class FormulaErpPixelBand(
    val start: Int,
    val end: Int
) {
    val size: Int get() = end - start
}
