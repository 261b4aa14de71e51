package com.obnevik.colormatch

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A historical formula near a measured color: its CIEDE2000 distance to the formula's standard Lab
 * and how its production conditions fit the requested ones. UNKNOWN means a condition was asked
 * for that the formula does not state, so it stays but needs a manual check.
 */
data class HistoricalFormulaMatch(
    val formula: Formula,
    val deltaE00: Double,
    val compatibility: FormulaCompatibility,
) {
    companion object {
        /**
         * Word groups of one production condition each (exposure, texture, gloss). Two contexts
         * naming different entries of the same group conflict. Within a group, earlier entries are
         * tried first, so "半哑光" is semi-gloss, not matte.
         */
        private val conditionGroups = listOf(
            listOf(listOf("户内", "室内"), listOf("户外", "室外", "耐候")),
            listOf(listOf("平面", "光面"), listOf("砂纹"), listOf("皱纹"), listOf("锤纹"), listOf("橘纹")),
            listOf(listOf("高光"), listOf("半光", "半哑"), listOf("哑光", "亚光", "低光")),
        )

        /**
         * As UiHelpContent.FORMULA_LIBRARY says, reviewed production formulas with a standard Lab
         * take part. Conflicting ones are dropped first, then the rest are ordered by ΔE00, nearest
         * first.
         */
        fun rank(
            measured: LabColor,
            formulas: List<Formula>,
            conditions: FormulaCompatibilityContext,
            limit: Int = 5,
        ): List<HistoricalFormulaMatch> =
            formulas
                .filter { it.reviewStatus == FormulaReviewStatus.VERIFIED }
                .filter { it.status == FormulaStatus.PRODUCTION || it.status == FormulaStatus.APPROVED }
                .mapNotNull { formula ->
                    val standard = formula.standardLab ?: return@mapNotNull null
                    HistoricalFormulaMatch(
                        formula = formula,
                        deltaE00 = deltaE00(measured, standard),
                        compatibility = compatibility(conditions, FormulaCompatibilityContext.fromFormula(formula)),
                    )
                }
                .filter { it.compatibility != FormulaCompatibility.CONFLICT && it.deltaE00.isFinite() }
                .sortedBy { it.deltaE00 }
                .take(limit)

        /**
         * A different base system, or a different entry of one condition group, is a conflict. A
         * requested condition the formula does not state makes it UNKNOWN.
         */
        private fun compatibility(
            wanted: FormulaCompatibilityContext,
            formula: FormulaCompatibilityContext,
        ): FormulaCompatibility {
            val wantedBase = normalizeLibraryQuery(wanted.baseSystem)
            val formulaBase = normalizeLibraryQuery(formula.baseSystem)
            if (wantedBase.isNotEmpty() && formulaBase.isNotEmpty() && wantedBase != formulaBase) {
                return FormulaCompatibility.CONFLICT
            }
            var unknown = wantedBase.isNotEmpty() && formulaBase.isEmpty()
            val wantedText = wanted.conditionText()
            val formulaText = formula.conditionText()
            conditionGroups.forEach { group ->
                val wantedEntry = group.indexOfFirst { words -> words.any { it in wantedText } }
                if (wantedEntry < 0) return@forEach
                val formulaEntry = group.indexOfFirst { words -> words.any { it in formulaText } }
                if (formulaEntry < 0) {
                    unknown = true
                } else if (formulaEntry != wantedEntry) {
                    return FormulaCompatibility.CONFLICT
                }
            }
            return if (unknown) FormulaCompatibility.UNKNOWN else FormulaCompatibility.COMPATIBLE
        }

        private fun FormulaCompatibilityContext.conditionText(): String =
            (listOf(name, processNote, substrate, application, cureCondition) + tags).joinToString(" ")

        /** CIEDE2000 color difference with kL = kC = kH = 1. */
        private fun deltaE00(first: LabColor, second: LabColor): Double {
            val c1 = hypot(first.a, first.b)
            val c2 = hypot(second.a, second.b)
            val cMean7 = ((c1 + c2) / 2.0).pow(7.0)
            val g = 0.5 * (1.0 - sqrt(cMean7 / (cMean7 + 25.0.pow(7.0))))
            val a1 = first.a * (1.0 + g)
            val a2 = second.a * (1.0 + g)
            val c1p = hypot(a1, first.b)
            val c2p = hypot(a2, second.b)
            val h1p = hueDegrees(first.b, a1)
            val h2p = hueDegrees(second.b, a2)

            val deltaLp = second.l - first.l
            val deltaCp = c2p - c1p
            val hueDiff = h2p - h1p
            val deltahp = when {
                c1p * c2p == 0.0 -> 0.0
                abs(hueDiff) <= 180.0 -> hueDiff
                hueDiff > 180.0 -> hueDiff - 360.0
                else -> hueDiff + 360.0
            }
            val deltaHp = 2.0 * sqrt(c1p * c2p) * sin(Math.toRadians(deltahp / 2.0))

            val lMean = (first.l + second.l) / 2.0
            val cpMean = (c1p + c2p) / 2.0
            val hpMean = when {
                c1p * c2p == 0.0 -> h1p + h2p
                abs(h1p - h2p) <= 180.0 -> (h1p + h2p) / 2.0
                h1p + h2p < 360.0 -> (h1p + h2p + 360.0) / 2.0
                else -> (h1p + h2p - 360.0) / 2.0
            }
            val t = 1.0 -
                0.17 * cos(Math.toRadians(hpMean - 30.0)) +
                0.24 * cos(Math.toRadians(2.0 * hpMean)) +
                0.32 * cos(Math.toRadians(3.0 * hpMean + 6.0)) -
                0.20 * cos(Math.toRadians(4.0 * hpMean - 63.0))
            val lOffset = (lMean - 50.0).pow(2.0)
            val sl = 1.0 + 0.015 * lOffset / sqrt(20.0 + lOffset)
            val sc = 1.0 + 0.045 * cpMean
            val sh = 1.0 + 0.015 * cpMean * t
            val cpMean7 = cpMean.pow(7.0)
            val rc = 2.0 * sqrt(cpMean7 / (cpMean7 + 25.0.pow(7.0)))
            val rt = -rc * sin(Math.toRadians(60.0 * exp(-((hpMean - 275.0) / 25.0).pow(2.0))))

            val lTerm = deltaLp / sl
            val cTerm = deltaCp / sc
            val hTerm = deltaHp / sh
            return sqrt(lTerm * lTerm + cTerm * cTerm + hTerm * hTerm + rt * cTerm * hTerm)
        }

        private fun hueDegrees(b: Double, aPrime: Double): Double {
            if (b == 0.0 && aPrime == 0.0) return 0.0
            val degrees = Math.toDegrees(atan2(b, aPrime))
            return if (degrees < 0.0) degrees + 360.0 else degrees
        }
    }
}
