package com.obnevik.colormatch

/**
 * One pigment actually added in a correction round; grams are real grams, not a percent.
 */
data class PigmentAddition(
    val pigmentId: String,
    val pigmentCode: String,
    val grams: Double,
)
