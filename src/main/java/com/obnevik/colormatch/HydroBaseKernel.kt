package com.obnevik.colormatch

/**
 * The base powder formulas are built on: its base system and the powder vendor that supplies it,
 * as last applied in the formula filter.
 */
data class HydroBaseKernel(
    val baseSystem: String,
    val powderVendor: String,
)
