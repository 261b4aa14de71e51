/*
 * Catalogue record identifying a pigment and its batch; the gradient preset defaults to ORGANIC
 * when omitted.
 */
package com.obnevik.colormatch

data class PigmentProfile(
    val id: String,
    val code: String,
    val name: String,
    val colorFamily: String,
    val manufacturer: String,
    val batchNo: String,
    val note: String,
    val createdAtMillis: Long,
    val gradientPreset: PigmentGradientPreset = PigmentGradientPreset.ORGANIC,
)
