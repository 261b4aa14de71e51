/*
 * Holds one color formula as an immutable value: identity and customer fields, ratio text,
 * ingredient list, optional Lab standard and final Delta E, review status, import warnings and
 * batch-normalization figures. As a data class, modified copies come from copy(), and equality
 * compares every constructor property.
 */
package com.obnevik.colormatch

/**
 * Only the first seven fields are required; otherwise a record starts in LAB status with VERIFIED
 * review, a 1000.0 gram normalized batch at factor 1.0, and zero timestamps and usage count.
 */
data class Formula(
    val id: String,
    val colorNo: String,
    val powderVendor: String,
    val ratio: String,
    val processNote: String,
    val version: String,
    val customer: String,
    val name: String = "",
    val baseSystem: String = "",
    val status: FormulaStatus = FormulaStatus.LAB,
    val tags: List<String> = emptyList(),
    val ingredients: List<FormulaIngredient> = emptyList(),
    val finalDeltaE: Double? = null,
    val source: String = "本机录入",
    val favorite: Boolean = false,
    val usageCount: Int = 0,
    val createdAtMillis: Long = 0L,
    val updatedAtMillis: Long = 0L,
    val originalBatchGrams: Double = 0.0,
    val reportedProductionQuantity: String = "",
    val normalizedBatchGrams: Double = 1000.0,
    val normalizationFactor: Double = 1.0,
    val originalRatio: String = "",
    val standardLab: LabColor? = null,
    val reviewStatus: FormulaReviewStatus = FormulaReviewStatus.VERIFIED,
    val importWarnings: List<String> = emptyList(),
    val evidence: FormulaEvidence? = null,
)
