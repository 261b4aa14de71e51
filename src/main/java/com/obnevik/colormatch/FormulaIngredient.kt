package com.obnevik.colormatch

/**
 * One formula line. unit defaults to grams, and originalAmount and originalUnit default to the
 * amount and unit, so they differ only when the amount was converted.
 */
data class FormulaIngredient(
    val code: String = "",
    val name: String,
    val specification: String = "",
    val amount: Double,
    val unit: String = "g",
    val remark: String = "",
    val originalAmount: Double = amount,
    val originalUnit: String = unit,
    val confidence: Double = 1.0,
    val needsReview: Boolean = false
)
