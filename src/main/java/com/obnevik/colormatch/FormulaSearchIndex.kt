/*
 * Builds one normalized search text per formula in the constructor, and then answers queries by
 * filtering those entries and sorting them. A query can be limited to one status, and it matches
 * when the normalized query appears anywhere inside an entry's text.
 */
package com.obnevik.colormatch

class FormulaSearchIndex(formulas: List<Formula>) {
    private data class Entry(
        val formula: Formula,
        val searchable: String
    )

    /**
     * Joins the identifying, vendor, process and status fields, the tags and the ingredient codes
     * and names with spaces, so that one query can hit any of them.
     */
    private val entries = formulas.map { formula ->
        Entry(
            formula = formula,
            searchable = normalizeLibraryQuery(
                buildString {
                    append(formula.colorNo).append(' ')
                    append(formula.name).append(' ')
                    append(formula.customer).append(' ')
                    append(formula.powderVendor).append(' ')
                    append(formula.baseSystem).append(' ')
                    append(formula.ratio).append(' ')
                    append(formula.processNote).append(' ')
                    append(formula.version).append(' ')
                    append(formula.status.label).append(' ')
                    formula.tags.forEach { tag -> append(tag).append(' ') }
                    formula.ingredients.forEach { ingredient ->
                        append(ingredient.code).append(' ')
                        append(ingredient.name).append(' ')
                    }
                }
            )
        )
    }

    fun search(query: String, status: FormulaStatus? = null): List<Formula> {
        val normalized = normalizeLibraryQuery(query)

        return entries.asSequence()
            .filter { status == null || it.formula.status == status }
            .filter { normalized.isBlank() || normalized in it.searchable }
            .map { it.formula }
            .sortedWith(
                compareByDescending<Formula> { it.favorite }
                    .thenByDescending { it.usageCount }
                    .thenByDescending { it.updatedAtMillis }
                    .thenBy { it.colorNo }
            )
            .toList()
    }
}
