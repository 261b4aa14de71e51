/*
 * One parsed material line; needsReview marks corrected codes or guessed units or names.
 */
package com.obnevik.colormatch

data class FormulaErpRow(
    val code: String,
    val name: String,
    val specification: String,
    val amount: Double,
    val unit: String,
    val needsReview: Boolean = false
)
