/*
 * Holds a matched color card, its delta E and an optional formula.
 */
package com.obnevik.colormatch

data class MatchResult(
    val colorCard: ColorCard,
    val deltaE: Double,
    val formula: Formula?
)
