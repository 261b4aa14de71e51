/*
 * Finds a table grid in a packed RGB pixel array and returns the pixel bands of its data rows and
 * five columns, or null when no grid fits. It first scans rows for mostly-grey runs in the left
 * 60% of the image and keeps the line positions that fit an evenly spaced pattern. The first and
 * last of those row lines then limit a column scan over the left 66%. Six column lines are picked
 * whose spacing best matches fixed width ratios. Every stage can end the search with null, so
 * geometry comes back only when rows and columns both pass their size checks.
 */
package com.obnevik.colormatch

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object FormulaErpGridDetector {
    fun detect(pixels: IntArray, width: Int, height: Int): FormulaErpGridGeometry? {
        // Rejects small images and arrays too short for width times height, so later indexing at y
        // * width + x stays in bounds.
        if (width < 300 || height < 180 || pixels.size < width * height) return null
        val rowXEnd = (width * 0.60).roundToInt().coerceIn(50, width)
        val rowTop = (height * 0.15).roundToInt().coerceAtLeast(0)
        val rowBottom = (height * 0.99).roundToInt().coerceAtMost(height)
        // A row qualifies when at least 52% of its scanned pixels pass isGridPixel.
        val rowMinimum = (rowXEnd * 0.52).roundToInt()
        // Rows whose left part is mostly grey grid-line pixels.
        val rowCandidates = (rowTop until rowBottom).filter { y ->
            (0 until rowXEnd).count { x -> isGridPixel(pixels[y * width + x]) } >= rowMinimum
        }
        val collapsedRows = collapseAdjacent(rowCandidates)
        val rowLines = regularSequenceWithGaps(
            collapsedRows,
            minGap = max(8, (height * 0.025).roundToInt()),
            maxGap = max(18, (height * 0.10).roundToInt()),
        )
        // Four lines are the minimum that still leave two data bands, because the band above
        // rowLines[1] is skipped below.
        if (rowLines.size < 4) return null

        val tableTop = rowLines.first()
        val tableBottom = rowLines.last()
        val tableHeight = (tableBottom - tableTop).coerceAtLeast(1)
        val columnXEnd = (width * 0.66).roundToInt().coerceAtMost(width)
        // The column threshold scales with table height, so a column line needs grey pixels along
        // 42% of the table's span.
        val columnMinimum = (tableHeight * 0.42).roundToInt()
        // Columns that are mostly grid-line pixels between the first and last row line.
        val columnCandidates = (0 until columnXEnd).filter { x ->
            (tableTop..tableBottom).count { y -> isGridPixel(pixels[y * width + x]) } >= columnMinimum
        }
        val collapsedColumns = collapseAdjacent(columnCandidates)
        val columnLines = findBusinessColumnLines(collapsedColumns, width) ?: return null

        // Shrink each band so the grid lines themselves are excluded.
        val inset = max(2, (height * 0.0015).roundToInt())
        // Index runs from 1, so the band between rowLines[0] and rowLines[1] is left out, and
        // dataTop marks where kept rows begin.
        val rows = (1 until rowLines.lastIndex).mapNotNull { index ->
            FormulaErpPixelBand(rowLines[index] + inset, rowLines[index + 1] - inset)
                .takeIf { it.size >= 8 }
        }
        if (rows.size < 2) return null

        val columns = listOf(
            FormulaErpPixelBand(columnLines[0] + inset, columnLines[1] - inset),
            FormulaErpPixelBand(columnLines[1] + inset, columnLines[2] - inset),
            FormulaErpPixelBand(columnLines[2] + inset, columnLines[3] - inset),
            FormulaErpPixelBand(columnLines[3] + inset, columnLines[4] - inset),
            FormulaErpPixelBand(columnLines[4] + inset, columnLines[5] - inset),
        )
        // Any column narrower than 10 pixels after inset rejects the whole grid.
        if (columns.any { it.size < 10 }) return null
        return FormulaErpGridGeometry(
            tableTop = rowLines.first(),
            dataTop = rowLines[1],
            rows = rows,
            columns = columns,
        )
    }

    /**
     * Accepts mid-grey pixels only: red 150 to 225 and all channel pairs within 6, so colored or
     * near-white pixels fail.
     */
    private fun isGridPixel(color: Int): Boolean {
        val red = color shr 16 and 0xFF
        val green = color shr 8 and 0xFF
        val blue = color and 0xFF
        return red in 150..225 &&
            abs(red - green) <= 6 &&
            abs(red - blue) <= 6 &&
            abs(green - blue) <= 6
    }

    private fun collapseAdjacent(values: List<Int>): List<Int> {
        if (values.isEmpty()) return emptyList()
        val groups = mutableListOf<MutableList<Int>>()
        values.sorted().forEach { value ->
            val group = groups.lastOrNull()
            if (group != null && value <= group.last() + 1) group.add(value) else groups += mutableListOf(value)
        }
        // Takes the middle element of each run, the upper middle for even runs; for [10,11,12,40]
        // the result is [11,40].
        return groups.map { it[it.size / 2] }
    }

    private fun findBusinessColumnLines(lines: List<Int>, imageWidth: Int): List<Int>? {
        if (lines.size < 6 || imageWidth <= 0) return null
        // Expected column widths as fractions of the image width.
        val ratios = listOf(0.136, 0.092, 0.160, 0.052, 0.074)
        return lines.windowed(6)
            .filter { window -> window.zipWithNext().all { (a, b) -> b > a } }
            .map { window ->
                val deltas = window.zipWithNext { a, b -> (b - a).toDouble() / imageWidth }
                // Sums relative deviations per column, so narrow columns with small ratios weigh
                // more for the same pixel error.
                val error = deltas.zip(ratios).sumOf { (delta, ratio) -> abs(delta - ratio) / ratio }
                window to error
            }
            .filter { it.second < 2.0 }
            .minByOrNull { it.second }
            ?.first
    }

    private fun regularSequenceWithGaps(values: List<Int>, minGap: Int, maxGap: Int): List<Int> {
        if (values.size < 2) return values
        data class Candidate(val pitch: Int, val aligned: List<Int>, val slots: Int)

        var best: Candidate? = null
        // Tries every pitch and every value as seed, keeping the best candidate by the order in
        // the comment below.
        for (pitch in minGap..maxGap) {
            val window = max(2, (pitch * 0.14).roundToInt())
            for (seed in values) {
                val aligned = values.filter { value ->
                    val distance = abs(value - seed) % pitch
                    min(distance, pitch - distance) <= window
                }.sorted()
                if (aligned.size < 4) continue
                // Counts expected slots from first to last aligned line; with values
                // 100,120,141,160,200 and pitch 20 the window is 3, all five align, and slots =
                // 100/20 + 1 = 6.
                val slots = (((aligned.last() - aligned.first()).toDouble() / pitch).roundToInt() + 1)
                val candidate = Candidate(pitch, aligned, slots)
                val current = best
                // Prefer more aligned lines, then fewer missing slots, then more slots.
                val isBetter = current == null ||
                    candidate.aligned.size > current.aligned.size ||
                    (candidate.aligned.size == current.aligned.size &&
                        candidate.slots - candidate.aligned.size < current.slots - current.aligned.size) ||
                    (candidate.aligned.size == current.aligned.size &&
                        candidate.slots - candidate.aligned.size == current.slots - current.aligned.size &&
                        candidate.slots > current.slots)
                if (isBetter) best = candidate
            }
        }

        val chosen = best ?: return emptyList()
        val window = max(2, (chosen.pitch * 0.14).roundToInt())
        val origin = chosen.aligned.first()
        // Snap each expected slot to the nearest detected line, or keep the expected position.
        return (0 until chosen.slots).map { index ->
            val expected = origin + index * chosen.pitch
            // A slot with no aligned line inside the window gets its expected position; in the
            // example the slot at 180 is filled as 180.
            chosen.aligned.minByOrNull { abs(it - expected) }
                ?.takeIf { abs(it - expected) <= window }
                ?: expected
        }
    }
}
