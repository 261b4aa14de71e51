/*
 * Sorts formulas by favorite in reverse, so larger favorite values come first.
 */
package com.obnevik.colormatch

internal class FavoriteDescendingComparator : Comparator<Formula> {
    override fun compare(a: Formula, b: Formula): Int = compareValues(b.favorite, a.favorite)
}
