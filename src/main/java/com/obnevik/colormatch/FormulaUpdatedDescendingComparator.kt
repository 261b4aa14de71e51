/*
 * Chains after a base formula order: ties from base are broken by updatedAtMillis, most recently
 * updated first.
 */
package com.obnevik.colormatch

internal class FormulaUpdatedDescendingComparator(
    private val base: Comparator<Formula>
) : Comparator<Formula> {
    override fun compare(a: Formula, b: Formula): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        return compareValues(b.updatedAtMillis, a.updatedAtMillis)
    }
}
