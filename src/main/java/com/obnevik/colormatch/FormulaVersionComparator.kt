/*
 * Keeps the base formula order and, for pairs it treats as equal, sorts by ascending version.
 */
package com.obnevik.colormatch

internal class FormulaVersionComparator(
    private val base: Comparator<Formula>
) : Comparator<Formula> {
    override fun compare(a: Formula, b: Formula): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        return compareValues(a.version, b.version)
    }
}
