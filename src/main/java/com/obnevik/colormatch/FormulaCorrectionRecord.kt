/*
 * Holds one correction round for a sample: the target and trial Lab readings, their deltaE, the
 * base formula and the pigment additions, plus optional after-correction and spectral readings.
 */
package com.obnevik.colormatch

/**
 * Only the first nine fields are required; the rest default to empty, null, LEGACY or LAB_ONLY.
 */
data class FormulaCorrectionRecord(
    val id: String,
    val sampleName: String,
    val targetLab: LabColor,
    val trialLab: LabColor,
    val baseFormula: String,
    val round: Int,
    val correctionSummary: String,
    val deltaE: Double,
    val createdAtMillis: Long,
    val afterLab: LabColor? = null,
    val additions: List<PigmentAddition> = emptyList(),
    val totalBatchGrams: Double = 0.0,
    val baseSystem: String = "",
    val outcome: CorrectionOutcome = CorrectionOutcome.LEGACY,
    val operatorNote: String = "",
    val deviceName: String = "",
    val recommendedPigmentId: String = "",
    val recommendedAdditionGrams: Double? = null,
    val recommendationModel: String = "",
    val measurementMode: MeasurementMode = MeasurementMode.LAB_ONLY,
    val targetSpectrum: SpectralCurve? = null,
    val trialSpectrum: SpectralCurve? = null,
    val afterSpectrum: SpectralCurve? = null,
)
