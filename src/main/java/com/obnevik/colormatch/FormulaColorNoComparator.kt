package com.obnevik.colormatch

import kotlin.comparisons.compareValues

/**
 * Orders formulas by ascending colorNo. Equal numbers compare as 0.
 */
internal class FormulaColorNoComparator : Comparator<Formula> {
    override fun compare(a: Formula, b: Formula): Int = compareValues(a.colorNo, b.colorNo)
}
