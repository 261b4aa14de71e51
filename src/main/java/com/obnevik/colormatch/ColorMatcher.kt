/*
 * Ranks color cards by CIE76 distance to a measured Lab value. findNearestList keeps the closest
 * limit cards in a heap whose head is the farthest one kept, sorts them nearest first and attaches
 * formulas found by normalized color code; findNearest is its limit-1 case.
 */
package com.obnevik.colormatch

import java.util.PriorityQueue
import kotlin.math.sqrt

object ColorMatcher {
    private data class Candidate(
        val index: Int,
        val color: ColorCard,
        val deltaE: Double,
    )

    fun deltaE76(first: LabColor, second: LabColor): Double {
        val dl = first.l - second.l
        val da = first.a - second.a
        val db = first.b - second.b
        return sqrt(dl * dl + da * da + db * db)
    }

    fun findNearest(measured: LabColor, colors: List<ColorCard>, formulas: List<Formula>): MatchResult? {
        return findNearestList(measured = measured, colors = colors, formulas = formulas, limit = 1).firstOrNull()
    }

    fun findNearestList(measured: LabColor, colors: List<ColorCard>, formulas: List<Formula>, limit: Int = 5): List<MatchResult> {
        if (limit <= 0 || colors.isEmpty()) {
            return emptyList()
        }

        // The worst of the kept candidates sits at the head, so it is the one dropped for a closer color.
        val comparator = compareByDescending<Candidate> { it.deltaE }
            .thenByDescending { it.index }
        val nearest = PriorityQueue(comparator)

        colors.forEachIndexed { index, color ->
            val deltaE = deltaE76(measured, color.lab)
            // NaN or infinite distances are skipped, so such cards never rank.
            if (deltaE.isFinite()) {
                val candidate = Candidate(index = index, color = color, deltaE = deltaE)
                if (nearest.size < limit) {
                    nearest += candidate
                } else if (comparator.compare(candidate, nearest.peek()) > 0) {
                    nearest.poll()
                    nearest += candidate
                }
            }
        }

        // If several formulas share a normalized code, the last one in the list wins.
        val formulaByColor = formulas.associateBy { normalizeFactoryColorCode(it.colorNo) }

        return nearest
            .sortedWith(compareBy<Candidate> { it.deltaE }.thenBy { it.index })
            .map { candidate ->
                MatchResult(
                    colorCard = candidate.color,
                    deltaE = candidate.deltaE,
                    formula = formulaByColor[normalizeFactoryColorCode(candidate.color.colorNo)],
                )
            }
    }
}
