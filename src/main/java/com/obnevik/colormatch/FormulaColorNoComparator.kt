/*
 * Orders formulas by ascending colorNo, delegating the comparison to compareValues.
 */
package com.obnevik.colormatch

internal class FormulaColorNoComparator : Comparator<Formula> {
    override fun compare(a: Formula, b: Formula): Int = compareValues(a.colorNo, b.colorNo)
}
