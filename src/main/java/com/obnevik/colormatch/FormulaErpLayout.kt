/*
 * Holds the header fields, material rows and warnings recovered from an ERP formula screenshot,
 * and turns them back into labelled lines plus pipe-separated rows for a text parser.
 */
package com.obnevik.colormatch

data class FormulaErpLayout(
    val productSpecification: String = "",
    val parentName: String = "",
    val productionQuantity: String = "",
    val rows: List<FormulaErpRow> = emptyList(),
    val warnings: List<String> = emptyList()
) {
    /**
     * Only surviving rows count; header fields alone don't make a detection.
     */
    val detected: Boolean get() = rows.isNotEmpty()

    fun parserText(): String {
        val result = StringBuilder()
        if (productSpecification.isNotBlank()) result.append("规格型号: $productSpecification\n")
        if (parentName.isNotBlank()) result.append("父件名称: $parentName\n")
        if (productionQuantity.isNotBlank()) result.append("生产数量: $productionQuantity\n")
        rows.forEach { row ->
            result.append(listOf(row.code, row.name, row.specification, row.amount.toPlainOcrNumber(), row.unit).joinToString(" | "))
            result.append('\n')
        }
        return result.toString().trim()
    }
}
