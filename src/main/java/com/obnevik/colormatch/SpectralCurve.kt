package com.obnevik.colormatch

/**
 * Reflectance samples starting at startNanometers, one every intervalNanometers, with the
 * measuring geometry, specular mode and instrument model they were taken with.
 */
data class SpectralCurve(
    val startNanometers: Int,
    val intervalNanometers: Int,
    val reflectance: List<Double>,
    val geometry: String,
    val specularMode: String,
    val instrumentModel: String,
)
