/*
 * Immutable value that bundles a learning health score and stage label with round, sample and
 * pigment counts, nullable rates, a validation snapshot and next actions.
 */
package com.obnevik.colormatch

data class LearningHealthSnapshot(
    val score: Int,
    val stageLabel: String,
    val learnableRoundCount: Int,
    val acceptedSampleCount: Int,
    val firstShotPassRate: Double?,
    val averageAcceptedRounds: Double?,
    val overshootRate: Double?,
    val calibratedPigmentCount: Int,
    val totalPigmentCount: Int,
    val validation: LearningValidationSnapshot,
    val nextActions: List<LearningCoachAction>,
)
