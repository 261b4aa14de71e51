package com.obnevik.colormatch

/**
 * One gray-ladder level of a pigment: its concentration with the Lab measured under the given
 * base powder, batch, bake and film conditions. filmThicknessMicrons may be null.
 */
data class PigmentCalibrationPoint(
    val id: String,
    val pigmentId: String,
    val concentrationPercent: Double,
    val lab: LabColor,
    val basePowder: String,
    val totalBatchGrams: Double,
    val bakeTempC: Double,
    val bakeMinutes: Double,
    val filmThicknessMicrons: Double?,
    val deviceName: String,
    val note: String,
    val createdAtMillis: Long,
)
