/*
 * Holds formula details for compatibility checks, with empty defaults so callers set only the
 * fields they know.
 */
package com.obnevik.colormatch

data class FormulaCompatibilityContext(
    val baseSystem: String = "",
    val name: String = "",
    val tags: List<String> = emptyList(),
    val processNote: String = "",
    val substrate: String = "",
    val application: String = "",
    val cureCondition: String = ""
) {
    companion object {
        /**
         * Copies only base system, name, tags and process note from the formula; substrate,
         * application and cure condition keep their empty defaults.
         */
        fun fromFormula(formula: Formula): FormulaCompatibilityContext {
            return FormulaCompatibilityContext(
                baseSystem = formula.baseSystem,
                name = formula.name,
                tags = formula.tags,
                processNote = formula.processNote
            )
        }
    }
}
