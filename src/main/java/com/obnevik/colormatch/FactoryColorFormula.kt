package com.obnevik.colormatch

/**
 * The formula a factory colour code is edited through: the stored formula's id, colour code and
 * version.
 */
data class FactoryColorFormula(
    val formulaId: String,
    val colorNo: String,
    val version: String,
)
