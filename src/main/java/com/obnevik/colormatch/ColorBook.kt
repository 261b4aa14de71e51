package com.obnevik.colormatch

/**
 * Equality compares all six fields, including colorCount and isFree.
 */
data class ColorBook(
    val id: String,
    val title: String,
    val summary: String,
    val accentHex: String,
    val colorCount: Int,
    val isFree: Boolean
)
