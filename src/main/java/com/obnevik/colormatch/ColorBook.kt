package com.obnevik.colormatch

/**
 * Equality compares all six fields, including count and enabled.
 */
data class ColorBook(
    val id: String,
    val name: String,
    val subtitle: String,
    val previewColor: String,
    val count: Int,
    val enabled: Boolean
)
