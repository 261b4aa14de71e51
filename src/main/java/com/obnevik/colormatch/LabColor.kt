package com.obnevik.colormatch

/**
 * CIE L*a*b* colour: l is lightness, a and b are the opponent axes.
 */
data class LabColor(
    val l: Double,
    val a: Double,
    val b: Double,
)
