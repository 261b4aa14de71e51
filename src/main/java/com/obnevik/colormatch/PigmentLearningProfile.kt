/*
 * Learned colour shift per percent for one pigment in one base system, with event outcome counts
 * and confidence.
 */
package com.obnevik.colormatch

data class PigmentLearningProfile(
    val pigment: PigmentProfile,
    val baseSystem: String,
    val directionPerPercent: LabColor,
    val eventCount: Int,
    val acceptedCount: Int,
    val overshootCount: Int,
    val confidence: Double,
    val averageDeltaEImprovement: Double,
)
