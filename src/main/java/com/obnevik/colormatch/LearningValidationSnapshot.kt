/*
 * Immutable value that pairs a prediction count with nullable deltaE statistics and pass rates.
 */
package com.obnevik.colormatch

data class LearningValidationSnapshot(
    val predictionCount: Int,
    val medianPredictionDeltaE: Double?,
    val p90PredictionDeltaE: Double?,
    val deltaE05PassRate: Double?,
    val deltaE10PassRate: Double?,
)
