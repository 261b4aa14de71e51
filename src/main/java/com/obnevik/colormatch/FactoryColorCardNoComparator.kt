/*
 * Orders color cards by ascending colorNo using compareValues.
 */
package com.obnevik.colormatch

internal class FactoryColorCardNoComparator : Comparator<ColorCard> {
    override fun compare(a: ColorCard, b: ColorCard): Int = compareValues(a.colorNo, b.colorNo)
}
