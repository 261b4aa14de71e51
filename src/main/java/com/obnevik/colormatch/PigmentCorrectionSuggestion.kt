/*
 * Immutable record of one suggested pigment addition: its per-percent Lab shift, estimated dose,
 * predicted Lab and ΔE, plus calibration and confidence data.
 */
package com.obnevik.colormatch

data class PigmentCorrectionSuggestion(
    val pigment: PigmentProfile,
    val directionPerPercent: LabColor,
    val estimatedAdditionPercent: Double,
    val directionScore: Double,
    val calibrationLevelCount: Int,
    val calibrationBasePowder: String,
    val factoryLearningCount: Int,
    val confidence: Double,
    val modelSource: CorrectionModelSource,
    val predictedLab: LabColor,
    val predictedDeltaE: Double,
    val safetyFactor: Double,
)
