/*
 * Turns positioned OCR tokens from a formula screenshot into a FormulaErpLayout. parse cleans the
 * tokens, then either finds column headers around an anchor token and splits columns at midpoints
 * between header centres, or hands off to parseStableGrid, which takes column starts from a
 * supplied grid or from fixed fractions of the image width. Both paths group body tokens into
 * rows, cut each row into cells with joinCell, normalise code, unit and amount, drop packaging or
 * incomplete rows, and read header values from the tokens above the table.
 */
package com.obnevik.colormatch

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

// Six decimals, then trailing zeros and a trailing dot stripped.
internal fun Double.toPlainOcrNumber(): String = String.format(Locale.US, "%.6f", this).trimEnd('0').trimEnd('.')

/**
 * 按表头在原图中的 X 坐标定列；表头缺失或已给出网格时改用固定列位。
 */
object FormulaErpLayoutParser {
    private val codePattern = Regex("")
    private val numericPattern = Regex("", RegexOption.IGNORE_CASE)
    // extractTopValue stops reading a header value at the first token on the same line that
    // contains any of these labels.
    private val topLabels = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    )
    private val defaultGramMaterialCodes = setOf("", "", "", "", "")

    fun parse(
        tokens: List<FormulaOcrToken>,
        imageWidth: Int,
        imageHeight: Int,
        grid: FormulaErpGridGeometry? = null
    ): FormulaErpLayout {
        // An empty token list or a non-positive image size gives an empty layout, whose detected
        // is false.
        if (tokens.isEmpty() || imageWidth <= 0 || imageHeight <= 0) return FormulaErpLayout()
        // Cleaning runs before any matching, so later checks see ASCII comma and dot; tokens that
        // clean to blank are dropped.
        val normalizedTokens = tokens.map { it.copy(text = cleanText(it.text)) }.filter { it.text.isNotBlank() }
        // A supplied grid skips header detection entirely.
        if (grid != null) return parseStableGrid(normalizedTokens, imageWidth, imageHeight, "已定位 ERP 表格网格", grid)
        // Of several matching tokens, the one with the largest top (lowest on the image) is the
        // anchor.
        val anchor = normalizedTokens.filter { it.text.contains("") }.maxByOrNull { it.top }
            ?: return parseStableGrid(normalizedTokens, imageWidth, imageHeight, "子件名称表头被拆分或漏识别", grid)

        // Picks the label token right of minX whose centre Y is nearest the anchor's, and accepts
        // it only within max(3 × anchor height, 8% of image height); an anchor 20 px tall on a
        // 1000-px image allows 80 px. Passing each found header's centre as the next minX enforces
        // left-to-right column order.
        fun requireHeader(label: String, minX: Double = 0.0): FormulaOcrToken? {
            val header = normalizedTokens
                .filter { it.text.contains(label) && it.centerX > minX }
                .minByOrNull { abs(it.centerY - anchor.centerY) }
                ?: return null
            return header.takeIf { abs(it.centerY - anchor.centerY) <= max(anchor.height * 3.0, imageHeight * .08) }
        }

        val codeHeader = requireHeader("", anchor.centerX)
            ?: return parseStableGrid(normalizedTokens, imageWidth, imageHeight, "子件编码表头被拆分或漏识别", grid)
        val specHeader = requireHeader("", codeHeader.centerX)
            ?: return parseStableGrid(normalizedTokens, imageWidth, imageHeight, "", grid)
        val unitHeader = requireHeader("", specHeader.centerX)
            ?: return parseStableGrid(normalizedTokens, imageWidth, imageHeight, "", grid)
        val amountHeader = requireHeader("", unitHeader.centerX)
            ?: return parseStableGrid(normalizedTokens, imageWidth, imageHeight, "需用数量表头被拆分或漏识别", grid)
        // Optional: when missing, the amount column's right edge is extrapolated rather than
        // falling back to fixed columns.
        val stockHeader = requireHeader("", amountHeader.centerX)

        // 名称列左边界：优先取左侧表头的右边缘，否则按编码列间距向左推算。
        val nameHeader = normalizedTokens
            .filter { it.text.contains("") && it.centerX < anchor.centerX }
            .minByOrNull { abs(it.centerY - anchor.centerY) }
        // Example without a name header: anchor at 300 and code header at 500 give 300 − 100 =
        // 200, floored at 0.
        val nameLeft = nameHeader?.right?.toDouble() ?: (anchor.centerX - (codeHeader.centerX - anchor.centerX) / 2.0).coerceAtLeast(0.0)
        // Each column is the half-open range [left, right) between midpoints of neighbouring
        // header centres.
        val codeMid = (anchor.centerX + codeHeader.centerX) / 2.0
        val specMid = (codeHeader.centerX + specHeader.centerX) / 2.0
        val unitMid = (specHeader.centerX + unitHeader.centerX) / 2.0
        val unitRight = (unitHeader.centerX + amountHeader.centerX) / 2.0
        // Without a stock header the amount column is assumed as wide as the unit-to-amount
        // spacing: unit at 600 and amount at 700 put the right edge at 750.
        val amountRight = stockHeader?.let { (amountHeader.centerX + it.centerX) / 2.0 }
            ?: (amountHeader.centerX + (amountHeader.centerX - unitHeader.centerX) / 2.0)

        // Middle element of the sorted heights, floored at 8 px; the list is non-empty here
        // because an anchor was found in it.
        val medianHeight = normalizedTokens.map { it.height }.sorted().let { it[it.size / 2] }.coerceAtLeast(8)
        // A median height of 20 gives a tolerance of 17 px.
        val rowTolerance = max(8.0, medianHeight * .85)
        // The body starts one pixel below the lowest bottom edge among the required headers.
        val rowMinY = maxOf(anchor.bottom, codeHeader.bottom, specHeader.bottom, unitHeader.bottom, amountHeader.bottom) + 1
        // Tokens starting in the bottom 4% of the image are left out.
        val bodyTokens = normalizedTokens.filter { token ->
            token.centerY > rowMinY && token.centerX >= nameLeft && token.centerX < amountRight && token.top < imageHeight * .96
        }
        val warnings = mutableListOf<String>()
        // Rows with equal code, amount and unit collapse to the first one in top-to-bottom order.
        val rows = groupRows(bodyTokens, rowTolerance).mapNotNull { rowTokens ->
            val name = joinCell(rowTokens, nameLeft, codeMid)
            val codeText = joinCell(rowTokens, codeMid, specMid)
            val specification = joinCell(rowTokens, specMid, unitMid)
            val unitText = joinCell(rowTokens, unitMid, unitRight)
            val amountText = joinCell(rowTokens, unitRight, amountRight)
            val normalizedCode = normalizeMaterialCode(codeText)
            // A unit missing from its cell is inferred from the code; unitMissing records that
            // substitution so the row is flagged and warned about.
            val unit = normalizeUnit(unitText).ifBlank { inferDefaultUnit(normalizedCode.code) }
            val unitMissing = normalizeUnit(unitText).isBlank() && unit.isNotBlank()
            val amount = parseNumber(amountText)
            val needsReview = normalizedCode.corrected || unitMissing
            // Rows lacking a code, name, positive amount or unit, or classed as packaging, are
            // dropped without a warning.
            if (normalizedCode.code.isBlank() || name.isBlank() || amount == null || amount <= 0 || unit.isBlank() ||
                isPackaging(normalizedCode.code, name, specification, unit)
            ) return@mapNotNull null
            // The row takes code, name and specification from the dictionary result, which may
            // differ from the OCR text.
            val material = FormulaMaterialDictionary.resolve(normalizedCode.code, name, specification)
            if (normalizedCode.corrected) warnings += "" + codeText + "" + normalizedCode.code + ""
            if (unitMissing) warnings += "" + normalizedCode.code + "”的单位未读到，已按物料类型暂定为 " + unit + "，并将用生产数量复核。"
            FormulaErpRow(material.code, material.name, material.specification, amount, unit, needsReview)
        }.distinctBy { Triple(it.code, it.amount, it.unit) }

        // Header values are searched only among tokens that end above the anchor's top edge.
        val aboveHeader = normalizedTokens.filter { it.bottom < anchor.top }
        val primaryText = extractTopValue(aboveHeader, "")
        val modelCode = extractModelCode(primaryText)
        // Fallback order: model code in the labelled value, then a model code in the 55%–80% width
        // zone, then the raw labelled text cut at the first ellipsis.
        val modelText = modelCode.ifBlank {
            extractProductSpecificationByZone(aboveHeader, imageWidth).ifBlank {
                primaryText.substringBefore('…').substringBefore("...").trim()
            }
        }
        val parentText = extractTopValue(aboveHeader, "")
        val parentProductName = parentText.ifBlank {
            extractParentNameByZone(aboveHeader, imageWidth)
        }.substringBefore('…').substringBefore("...").trim()
        val baseRaw = extractTopValue(aboveHeader, "")
        // When no number is found, the quantity string stays empty even if a unit was read.
        val baseNumber = parseNumber(baseRaw) ?: extractProductionNumberByZone(aboveHeader, imageWidth, imageHeight)
        val baseUnitText = normalizeUnit(extractTopValue(aboveHeader, ""))
        val baseQuantity = baseNumber?.let { "${it.toPlainOcrNumber()} ${ baseUnitText.ifBlank { "" } }" }.orEmpty()
        if (modelText.isBlank()) warnings += ""
        if (parentProductName.isBlank()) warnings += ""
        // Fewer than two rows only adds a warning; the rows are still returned.
        if (rows.size < 2) warnings += "" + rows.size + " 行有效原料，疑似漏识别。"
        // The same warning raised by several rows is reported once.
        return FormulaErpLayout(modelText, parentProductName, baseQuantity, rows, warnings.distinct())
    }

    // reason becomes the first warning, so every result from this path says why fixed or grid
    // columns were used.
    private fun parseStableGrid(
        tokens: List<FormulaOcrToken>,
        imageWidth: Int,
        imageHeight: Int,
        reason: String,
        grid: FormulaErpGridGeometry? = null
    ): FormulaErpLayout {
        // 优先使用已定位网格的列边界，否则按图宽比例取固定列位。
        val columns = grid?.columns?.takeIf { it.size >= 5 }
        // The grid is used only with at least five columns; column 4's end bounds the amount.
        // Otherwise, on a 1000-px-wide image the amount cell is [445, 540).
        val nameLeft = columns?.get(0)?.start?.toDouble() ?: (imageWidth * 0.018)
        val codeLeft = columns?.get(1)?.start?.toDouble() ?: (imageWidth * 0.150)
        val specLeft = columns?.get(2)?.start?.toDouble() ?: (imageWidth * 0.245)
        val unitLeft = columns?.get(3)?.start?.toDouble() ?: (imageWidth * 0.395)
        val amountLeft = columns?.get(4)?.start?.toDouble() ?: (imageWidth * 0.445)
        val amountRight = columns?.get(4)?.end?.toDouble() ?: (imageWidth * 0.540)
        // The sorted list is indexed directly, so at least one token is needed.
        val medianHeight = tokens.map { it.height }.sorted().let { it[it.size / 2] }.coerceAtLeast(8)
        // The body band is fixed at 20%–94% of image height, independent of any header position.
        val bodyTokens = tokens.filter {
            it.centerY > imageHeight * .20 && it.centerY < imageHeight * .94 && it.centerX >= nameLeft && it.centerX < amountRight
        }
        // With a grid, tokens go to its pixel bands; otherwise rows cluster with a looser
        // tolerance of 1.35 × median height, at least 10 px.
        val rowGroups = if (grid != null) {
            groupByPhysicalRows(bodyTokens, grid.rows)
        } else {
            groupRows(bodyTokens, max(10.0, medianHeight * 1.35))
        }
        val warnings = mutableListOf(reason + "" + (if (grid != null) "" else "") + "")
        val rows = rowGroups.mapNotNull { rowTokens ->
            val codeText = joinCell(rowTokens, codeLeft, specLeft)
            val normalizedCode = normalizeMaterialCode(codeText)
            // The code is checked first, so rows without a code never reach the name or unit
            // checks.
            if (normalizedCode.code.isBlank()) return@mapNotNull null
            val name = joinCell(rowTokens, nameLeft, codeLeft)
            val specification = joinCell(rowTokens, specLeft, unitLeft)
            val unit = normalizeUnit(joinCell(rowTokens, unitLeft, amountLeft)).ifBlank { inferDefaultUnit(normalizedCode.code) }
            val unitMissing = normalizeUnit(joinCell(rowTokens, unitLeft, amountLeft)).isBlank() && unit.isNotBlank()
            val amount = parseNumber(joinCell(rowTokens, amountLeft, amountRight))
            if (amount == null || amount <= 0 || unit.isBlank() || isPackaging(normalizedCode.code, name, specification, unit)) return@mapNotNull null
            val material = FormulaMaterialDictionary.resolve(normalizedCode.code, name, specification)
            // Unlike parse, a missing name keeps the row, shown by specification or code and
            // flagged for review.
            val displayName = material.name.ifBlank { material.specification }.ifBlank { material.code }
            if (normalizedCode.corrected) warnings += "" + codeText + "" + normalizedCode.code + ""
            if (unitMissing) warnings += "" + normalizedCode.code + "”的单位未读到，已按物料类型暂定为 " + unit + "，并将用生产数量复核。"
            if (material.name.isBlank()) warnings += "" + normalizedCode.code + "”已保留用量，但子件名称未读到，请复核。"
            FormulaErpRow(
                material.code,
                displayName,
                material.specification,
                amount,
                unit,
                normalizedCode.corrected || name.isBlank() || unitMissing
            )
        }.distinctBy { Triple(it.code, it.amount, it.unit) }
        // Header search stops at the grid's data top, else at the top of the highest row that
        // yields a code, else at 28% of image height.
        val dataTop = if (grid != null) {
            grid.dataTop
        } else {
            rowGroups
                .filter { normalizeMaterialCode(joinCell(it, codeLeft, specLeft)).code.isNotBlank() }
                .minOfOrNull { rowTokens -> rowTokens.minOf { it.top } }
                ?: (imageHeight * 0.28).toInt()
        }
        val topTokens = tokens.filter { it.bottom < dataTop }
        val modelCode = extractModelCode(extractTopValue(topTokens, ""))
        // Unlike parse, there is no fallback to the raw labelled text here.
        val modelText = modelCode.ifBlank {
            extractProductSpecificationByZone(topTokens, imageWidth)
        }
        val parentProductName = extractTopValue(topTokens, "").ifBlank {
            extractParentNameByZone(topTokens, imageWidth)
        }.substringBefore('…').substringBefore("...").trim()
        val baseRaw = extractTopValue(topTokens, "")
        val baseNumber = parseNumber(baseRaw) ?: extractProductionNumberByZone(topTokens, imageWidth, imageHeight)
        val baseUnit = normalizeUnit(extractTopValue(topTokens, "")).ifBlank { "" }
        val baseQuantity = baseNumber?.let { "${it.toPlainOcrNumber()} $baseUnit" }.orEmpty()
        if (modelText.isBlank()) warnings += ""
        if (parentProductName.isBlank()) warnings += ""
        if (rows.size < 2) warnings += "固定列位只恢复 ${rows.size} 行有效原料，疑似截图过度压缩。"
        return FormulaErpLayout(modelText, parentProductName, baseQuantity, rows, warnings.distinct())
    }

    // Scans tokens centred in 55%–80% of the width, in input order, and returns the first model
    // code found, or empty.
    private fun extractProductSpecificationByZone(
        tokens: List<FormulaOcrToken>,
        imageWidth: Int
    ): String {
        return tokens
            .filter { it.centerX in imageWidth * .55..imageWidth * .80 }
            .map { extractModelCode(it.text) }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    // Takes tokens centred in 13%–38% of the width, keeps the text after the label when present
    // (the whole text otherwise), and returns the first one passing the contains check.
    private fun extractParentNameByZone(
        tokens: List<FormulaOcrToken>,
        imageWidth: Int
    ): String {
        return tokens
            .filter { it.centerX in imageWidth * .13..imageWidth * .38 }
            .map { it.text.substringAfter("", it.text).trim(*charArrayOf()) }
            .firstOrNull { it.contains("") }
            .orEmpty()
    }

    private fun extractProductionNumberByZone(
        tokens: List<FormulaOcrToken>,
        imageWidth: Int,
        imageHeight: Int
    ): Double? {
        // 在左上区域按位置找带小数点的数字，取最靠近预期行高的第一个可解析值。
        return tokens
            .asSequence()
            .filter { token ->
                val y = token.centerY
                // On a 1000 × 2000 image the window is x < 180 and y in 160..380, ranked by
                // distance from y = 300; null when nothing parses.
                token.centerX < imageWidth * .18 &&
                    y in imageHeight * .08..imageHeight * .19 &&
                    (token.text.contains('.') || token.text.contains('．'))
            }
            .sortedBy { abs(it.centerY - imageHeight * .15) }
            .firstNotNullOfOrNull { parseNumber(it.text) }
    }

    // Uses the first token containing label; text after the label inside that same token wins, and
    // only if it is blank are right-hand tokens on the same line joined.
    private fun extractTopValue(
        tokens: List<FormulaOcrToken>,
        label: String
    ): String {
        val header = tokens.firstOrNull { it.text.contains(label) } ?: return ""
        header.text.substringAfter(label, "").trim(*charArrayOf()).takeIf { it.isNotBlank() }?.let { return it }
        // A header 10 px tall still gets 18 px of vertical slack.
        val sameLineTolerance = max(header.height * 1.3, 18.0)

        // 读取标签右侧、同一行下一个标签之前的内容。
        val nextLabel = tokens
            .filter {
                // With no later label on the line, Int.MAX_VALUE lets the read run to the end of
                // the line.
                it.left >= header.right &&
                    abs(it.centerY - header.centerY) <= sameLineTolerance &&
                    topLabels.any { keyword -> it.text.contains(keyword) }
            }
            .minOfOrNull { it.left }
            ?: Int.MAX_VALUE
        return tokens
            .filter { it.left >= header.right && it.left < nextLabel && abs(it.centerY - header.centerY) <= sameLineTolerance }
            .sortedBy { it.left }
            .joinToString("") { it.text }
            .trim(*charArrayOf())
    }

    // Greedy clustering: tokens are visited top to bottom, then left to right, and each joins the
    // group whose mean centre Y is nearest and within tolerance, else starts a new group. With
    // tolerance 17 and a group mean of 100, a token at 115 joins and one at 120 starts a new row.
    private fun groupRows(tokens: List<FormulaOcrToken>, tolerance: Double): List<List<FormulaOcrToken>> {
        val groups = mutableListOf<MutableList<FormulaOcrToken>>()
        tokens.sortedWith(compareBy({ it.centerY }, { it.left })).forEach { token ->
            val target = groups
                .map { it to it.map(FormulaOcrToken::centerY).average() }
                .filter { (_, y) -> abs(token.centerY - y) <= tolerance }
                .minByOrNull { (_, y) -> abs(token.centerY - y) }
                ?.first
            if (target == null) groups += mutableListOf(token) else target += token
        }
        // Re-sorted by mean Y because later tokens shift a group's mean.
        return groups.sortedBy { it.map(FormulaOcrToken::centerY).average() }
    }

    // The half-open range on centre X puts a token on a shared boundary in exactly one cell; texts
    // join without separators in left-edge order.
    private fun joinCell(tokens: List<FormulaOcrToken>, left: Double, right: Double): String {
        return tokens.filter { it.centerX >= left && it.centerX < right }
            .sortedBy { it.left }
            .joinToString("") { it.text }
            .trim()
    }

    // corrected is true when the returned code differs from what OCR read; callers turn it into a
    // warning and a review flag.
    private data class CodeResult(val code: String, val corrected: Boolean)

    // The dictionary comparison ignores case and non-alphanumeric characters, so separators alone
    // are not a correction.
    private fun normalizeMaterialCode(value: String): CodeResult {
        // 词库命中时直接采用词库编码，否则按正则提取并纠正 OCR 易混字符。
        FormulaMaterialDictionary.matchOcrCode(value)?.let { exact ->
            return CodeResult(exact, value.uppercase().filter(Char::isLetterOrDigit) != exact.filter(Char::isLetterOrDigit))
        }
        val candidate = value.uppercase().let { codePattern.find(it)?.value.orEmpty() }
        if (candidate.isBlank()) return CodeResult("", false)
        val prefix = candidate.takeWhile { it.isLetter() }
        /**
         * Only characters after the leading letters are mapped: a digit part read as 1O2 becomes
         * 102.
         */
        val digits = candidate.drop(prefix.length).map {
            when (it) {
                'I', 'L' -> '1'
                'O' -> '0'
                else -> it
            }
        }.joinToString("")
        // 按已知写法改写编码前缀。
        val fixed = "$prefix$digits".let {
            if (it.startsWith("")) "" + it.drop(2) else it
        }
        /**
         * The comparison is against the uppercased match, so a case-only difference is not a
         * correction.
         */
        return CodeResult(fixed, fixed != candidate)
    }

    // Returns the first match uppercased, or empty when nothing matches.
    private fun extractModelCode(value: String): String {
        return Regex("")
            .find(value)?.value?.uppercase().orEmpty()
    }
    // The match is taken from uppercased text, then comma becomes dot and I, L, O become digits: a
    // matched 1O,5 becomes 10.5. Null when nothing matches or the result is not a valid double.
    private fun parseNumber(value: String): Double? = numericPattern.find(value.uppercase())?.value
        ?.map { c -> when (c) { ',' -> '.'; 'I', 'L' -> '1'; 'O' -> '0'; else -> c } }
        ?.joinToString("")
        ?.toDoubleOrNull()
    private fun normalizeUnit(value: String): String {
        // Case and spaces are ignored, so OCR splits inside a unit still match.
        val compact = value.trim().lowercase().replace(" ", "")
        return when {
            compact.contains("") || compact.contains("") || compact.contains("") ||
                compact.contains("") || compact.contains("") -> ""
            Regex("").containsMatchIn(compact) || compact == "" || compact in setOf("9", "", "") -> ""
            compact.contains("") || compact.contains("") -> ""
            else -> ""
        }
    }
    // Membership in defaultGramMaterialCodes is checked before the case-insensitive prefix tests.
    private fun inferDefaultUnit(code: String): String = when {
        code in defaultGramMaterialCodes -> ""
        code.startsWith("", ignoreCase = true) || code.startsWith("", ignoreCase = true) || code.startsWith("", ignoreCase = true) || code.startsWith("", ignoreCase = true) -> ""
        else -> ""
    }
    private fun isPackaging(code: String, name: String, specification: String, unit: String): Boolean {
        val text = "$name $specification"
        // Any unit outside the accepted set also counts as packaging, so such rows are dropped by
        // both parse paths.
        return code.startsWith("", ignoreCase = true) || unit !in setOf("", "", "") ||
            listOf("", "", "", "", "").any { text.contains(it) }
    }
    // Non-breaking spaces become spaces and full-width comma and dot become ASCII, so patterns and
    // parseNumber see one form.
    private fun cleanText(value: String): String = value.replace('\u00A0', ' ').replace('，', ',').replace('．', '.').trim()

    // Returns one token list per non-empty band, in band order; a token farther than the tolerance
    // from its nearest band is dropped.
    private fun groupByPhysicalRows(
        tokens: List<FormulaOcrToken>,
        rows: List<FormulaErpPixelBand>
    ): List<List<FormulaOcrToken>> {
        if (rows.isEmpty()) return emptyList()
        val buckets = List(rows.size) { mutableListOf<FormulaOcrToken>() }
        tokens.forEach { token ->
            // 归入中心最近的物理行，且距离须在行高容差内。
            val index = rows.indices.minByOrNull { abs(token.centerY - (rows[it].start + rows[it].end) / 2.0) }
            if (index != null) {
                val band = rows[index]
                val bandCenter = (band.start + band.end) / 2.0
                // A 30-px band and a 12-px token allow max(21.6, 18) = 21.6 px.
                val tolerance = max(band.size * 0.72, token.height * 1.5)
                if (abs(token.centerY - bandCenter) <= tolerance) buckets[index] += token
            }
        }
        return buckets.filter { it.isNotEmpty() }
    }

    private fun midpoint(left: Double, right: Double): Double = (left + right) / 2.0
}
