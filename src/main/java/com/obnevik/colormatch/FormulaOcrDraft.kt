/*
 * Holds one parsed formula: header fields as raw strings, the ingredient rows as read, a second
 * copy scaled to at most 1 kg with its factor, a 0–1 confidence score, and warnings. The two text
 * helpers render rows for an editing box and for display of the scaled ratios.
 */
package com.obnevik.colormatch

data class FormulaOcrDraft(
    val colorNo: String = "",
    val formulaName: String = "",
    val parentName: String = "",
    val productName: String = "",
    val powderProductName: String = "",
    val nonWatercolorProductName: String = "",
    val formulaNo: String = "",
    val effectiveDate: String = "",
    val reviewer: String = "",
    val customer: String = "",
    val baseSystem: String = "",
    val powderVendor: String = "",
    val version: String = "v1",
    val processNote: String = "",
    val reportedProductionQuantity: String = "",
    val ingredients: List<FormulaIngredient> = emptyList(),
    val originalBatchGrams: Double = 0.0,
    val normalizedIngredients: List<FormulaIngredient> = emptyList(),
    val normalizationFactor: Double = 1.0,
    val confidence: Double = 0.0,
    val warnings: List<String> = emptyList(),
    val rawText: String = ""
) {
    /**
     * Writes five pipe-separated columns per row from the original amount and unit, which is the
     * layout FormulaOcrParser.parseReviewedIngredients reads back. A blank specification still
     * leaves an empty third column.
     */
    fun editableIngredientText(): String =
        ingredients.joinToString("\n") { item ->
            "${item.code} | ${item.name} | ${item.specification} | ${item.originalAmount.formatOcrNumber()} | ${item.originalUnit}"
        }

    /**
     * Blank code, name or specification parts are skipped, and the scaled amount follows after two
     * spaces, always labelled g.
     */
    fun normalizedRatioText(): String =
        normalizedIngredients.joinToString("\n") { item ->
            listOf(item.code, item.name, item.specification)
                .filter(String::isNotBlank)
                .joinToString(" ") + "  ${item.amount.formatOcrNumber()} g"
        }
}
