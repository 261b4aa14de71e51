/*
 * Uses the base formula order first and falls back to ascending colorNo only when base reports a
 * tie.
 */
package com.obnevik.colormatch

internal class FormulaColorNoThenComparator(
    private val base: Comparator<Formula>
) : Comparator<Formula> {
    override fun compare(a: Formula, b: Formula): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        return compareValues(a.colorNo, b.colorNo)
    }
}
