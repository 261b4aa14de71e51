/*
 * Turns OCR text of a formula sheet into a FormulaOcrDraft. parse normalizes full-width characters
 * and whitespace, reads header fields by their labels, and extracts ingredient rows through
 * fallbacks: pipe tables, regex rows with and without a code, and code/name/amount split over
 * three lines. It then scales the rows with fixed-point largest-remainder allocation in millionths
 * of a gram. Warnings accumulate in one mutable list during the pass and are deduplicated at the
 * end. Confidence is a weighted sum of found fields minus penalties. parseReviewedIngredients and
 * the scaling functions serve edited rows outside parse.
 */
package com.obnevik.colormatch

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs

// Four decimals at most, with trailing zeros and a trailing dot removed.
internal fun Double.formatOcrNumber(): String {
    // Locale.US keeps '.' as the separator so the trimming works. For example, 1.5 becomes
    // "1.5000" and then "1.5", and 2.0 becomes "2".
    return String.format(Locale.US, "%.4f", this).trimEnd('0').trimEnd('.')
}

object FormulaOcrParser {
    /**
     * The code column is either 1–5 letters followed by at least four letters, digits, '/' or '-',
     * or four or more digits. It is followed by a name of up to 60 characters, an optional
     * specification column, an amount with '.' or ',' and up to three unit characters. Pipes,
     * spaces or commas all count as separators.
     */
    private val rowPattern = Regex(
        "^\\s*([A-Za-z]{1,5}[A-Za-z0-9/\\-]{4,}|\\d{4,})\\s*[| ,]\\s*([^|,]{1,60}?)\\s*(?:[| ,]\\s*[^|,]{0,32})?\\s*[| ,]\\s*([0-9]+(?:[.,][0-9]+)?)\\s*[| ,]?\\s*([gkmlL克千]{0,3})\\s*$",
        RegexOption.IGNORE_CASE
    )
    /**
     * An optional bracketed row index of 1–3 digits may come first. There is no code, so the first
     * column is taken as the name and a middle column is expected before the amount.
     */
    private val noCodeRowPattern = Regex("^\\s*(?:[\\[(【]\\d{1,3}[\\])】]\\s*)?([^|,]{1,60}?)\\s*[| ,]\\s*[^|,]{0,32}?\\s*[| ,]\\s*([0-9]+(?:[.,][0-9]+)?)\\s*[| ,]?\\s*([gkmlL克千]{0,3})\\s*$", RegexOption.IGNORE_CASE)
    /**
     * The unit part is a character class, so it matches any run of up to three of those characters
     * rather than whole unit words. It is used for production quantity, three-line rows and
     * measured grams.
     */
    private val amountWithUnit = Regex("([0-9]+(?:[.,][0-9]+)?)\\s*([gkmlL克千升毫升]{0,3})")
    private val ignoredRowWords = listOf("合计", "總計", "总计", "Total", "序号", "序號", "物料编码", "物料編碼", "物料代码", "物料代碼", "子件名称", "子件名稱", "用量", "单位", "單位", "页码", "頁碼", "审核", "審核")
    /**
     * Looked up with the uppercased product name; the value can replace or fill in the
     * specification name in parse.
     */
    private val knownPowderProductNames = mapOf(
        "O13W36(90)" to "覆膜TBOT逆白粉",
        "XP3WLCC(10)" to "玻纤三防抗菌粉(非粉末)",
        "LUI" to "粉末热升华固化剂",
        "XP3W4LCB" to "玻纤IML抗化白粉(粗砂)",
        "KCIO40" to "粉末热升华抗沾固化剂",
        "LE91(65B)" to "全消光热升华耐磨三防RB油",
        "XCIWLCC(5)" to "玻纤三防抗菌粉(粗粉)",
        "XCIO39" to "三防柔软逆白粉",
        "WCT9550" to "覆膜热升华丝印粉（水性用）"
    )
    private val powderFinishPattern = Regex("(覆膜|無塵|无尘|固化|抗溶|抗黄|三防|其他|其它|抗化|粗|反白|逆白|抗菌|光|静电粉|靜電粉|油|自动粉|自動粉)")
    /**
     * Entries are matched as substrings of the compacted name and specification, so the
     * one-character entries exclude any row whose text contains that character.
     */
    private val packagingWords = listOf(
        "海绵",
        "EVA", "E.V.A", "泡棉",
        "双面胶", "雙面膠", "胶带", "膠帶", "胶带贴", "膠帶貼",
        "塑料袋", "胶袋", "封袋", "袋",
        "纸箱", "纸皮箱", "小白盒", "纸盒", "盒",
        "瓦楞", "瓦楞纸", "卡纸", "卡紙", "垫纸", "垫板", "隔板"
    )
    /**
     * Allocation works in millionths of a gram, so 1 kg is 1,000,000,000 units, well within Long.
     */
    private const val MICROS_PER_GRAM_LONG = 1_000_000L
    private val MICROS_PER_GRAM = BigDecimal.valueOf(MICROS_PER_GRAM_LONG)
    private val ONE_KILOGRAM_GRAMS = BigDecimal("1000")
    private const val ONE_KILOGRAM_MICROS = 1_000_000_000L
    /**
     * This is the allowed gap between the measurement surplus and the post-added agent grams for
     * the surplus to be reported as explained.
     */
    private const val POST_ADDITION_MATCH_TOLERANCE_GRAMS = 0.05

    fun parse(scan: FormulaOcrScan): FormulaOcrDraft {
        // Falls back to rawText only when parserText is blank. rawText is put back afterwards
        // because the inner parse stores whatever text it parsed.
        val sourceText = scan.parserText.ifBlank { scan.rawText }
        val parsed = parse(sourceText)
        return parsed.copy(
            warnings = (scan.layoutWarnings + parsed.warnings).distinct(),
            rawText = scan.rawText
        )
    }

    fun parse(raw: String): FormulaOcrDraft {
        // Every later lookup depends on this cleanup: value() compares whole lines with labels,
        // and row parsing splits on single spaces and pipes.
        val lines = normalizeLayout(raw)
            .lineSequence()
            .map { it.trim().replace("\\s+".toRegex(), " ") }
            .filter { it.isNotBlank() }
            .toList()
        val warnings = mutableListOf<String>()
        val physicalProductName = value(lines, "产品名称", "產品名稱", "產品品名", "产品品名")
        val rawPowderProductName = value(lines, "型号规格", "型號規格", "型号/規格", "型號/规格")
        val normalizedPowderName = normalizePowderProductName(rawPowderProductName)
        val normalizedKey = physicalProductName.uppercase()
        val knownProductName = knownPowderProductNames[normalizedKey]
        val useKnownMissingName = knownProductName != null && rawPowderProductName.isBlank()
        val knownProductNameMismatch = knownProductName != null &&
            normalizedPowderName.isNotBlank() &&
            normalizedPowderName != knownProductName
        // The known-name table overrides OCR when the specification is missing or disagrees.
        // Otherwise the normalized OCR name is used, and the table is the last fallback when the
        // raw value reduces to nothing. For example, product "LUI" with a blank specification
        // takes the table value and adds the first warning below.
        val powderProductName = when {
            useKnownMissingName || knownProductNameMismatch -> knownProductName ?: ""
            normalizedPowderName.isNotBlank() -> normalizedPowderName
            knownProductName != null -> knownProductName
            else -> ""
        }
        // The comparison is against the raw value with only parentheticals removed, so stripping
        // parentheses alone does not count as normalizing.
        val powderNameWasNormalized = rawPowderProductName.isNotBlank() &&
            normalizedPowderName != normalizeParentPresentation(rawPowderProductName)
        val formulaNo = value(lines, "配方编码", "配方編碼")
        val version = value(lines, "版次")
        val effectiveDate = value(lines, "生效日期")
        val customer = value(lines, "客户", "客戶").ifBlank { "" }
        val reviewer = value(lines, "审核人", "審核人", "审核", "審核")
        val productionQuantity = productionQuantity(lines)
        // parseIngredients appends its own packaging and no-code warnings here, so those come
        // before the header warnings.
        val ingredients = parseIngredients(lines, warnings)
        if (useKnownMissingName) {
            warnings += "原图型号规格缺失，已按产品名称“$physicalProductName”校验并补全为“$powderProductName”，导入预览前请核对。"
        } else if (knownProductNameMismatch) {
            warnings += "已按粉末事实纠正型号规格“$rawPowderProductName”为产品名称“$physicalProductName”的型号模板“$knownProductName”。"
        } else if (powderNameWasNormalized) {
            warnings += "型号规格“$rawPowderProductName”已按粉末名称规则规范为“$powderProductName”。"
        }

        if (ingredients.isEmpty()) {
            warnings += "没有识别到可计算的原料行，请逐行补录“物料编码 | 子件名称 | 规格型号 | 用量 | 单位”。"
        } else if (ingredients.size < 2) {
            warnings += "只识别到 1 行原料，截图可能存在漏行，必须对照原图核查。"
        }

        // Rows with a blank code are left out, so only repeated non-blank codes are reported; rows
        // are never merged.
        val duplicateCodeRows = ingredients
            .filter { it.code.isNotBlank() }
            .groupingBy { it.code }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        if (duplicateCodeRows.isNotEmpty()) {
            warnings += "${duplicateCodeRows.joinToString()}，未自动合并，请人工确认。"
        }

        val total = ingredients.sumOf { grams(it.originalAmount, it.originalUnit) }
        if (total <= 0.0) {
            warnings += "原料合计为 0g，请手工录入后计算。"
        }
        // For example, a 2,500 g total gives a factor of 0.4, while any total of 1,000 g or less
        // keeps 1.0.
        val factor = if (total > 1000.0) 1000.0 / total else 1.0
        val normalizedIngredients = if (total > 0.0) {
            scaleToAtMostOneKilogram(ingredients)
        } else {
            emptyList()
        }
        val expectedNormalizedTotal = minOf(total, 1000.0)
        // The allocation target comes from the exact BigDecimal sum, but this check rebuilds
        // micros from the Double amounts and the Double total. Any disagreement between the two
        // paths is flagged.
        if (
            total > 0.0 &&
            normalizedMicros(normalizedIngredients) != gramsToMicros(expectedNormalizedTotal)
        ) {
            warnings += "校准后的换算原料合计与目标克重不一致，必须人工复核。"
        }
        if (physicalProductName.isBlank()) warnings += "缺少产品名称，非水性导出料号将无法生成。"
        if (powderProductName.isBlank()) warnings += "缺少型号规格，非水性导出产品名称将无法生成。"
        if (productionQuantity.isBlank()) warnings += "缺少生产数量，面板、美纹纸裁切和排产人数将无法计算。"
        // Returns null when the quantity has no number. For example, "25kg" becomes 25,000 g.
        val measuredGrams = measurementGrams(productionQuantity)
        val measurementDifference = if (measuredGrams != null && total > 0.0) {
            total - measuredGrams
        } else {
            0.0
        }
        val measurementAbsDifference = abs(measurementDifference)
        val postAddedFloatingAgentGrams = ingredients
            .filter(FormulaOcrParser::isPostAddedFloatingAgent)
            .sumOf { grams(it.originalAmount, it.originalUnit) }
        // Example: a measured 1,000 g, a row total of 1,003 g and a 3 g post-added agent give a
        // difference of 3, within 0.05. That yields only an informational warning and no penalty.
        val exactPostAddedDifference = measuredGrams != null &&
            measurementDifference > 0.0 &&
            postAddedFloatingAgentGrams > 0.0 &&
            abs(measurementDifference - postAddedFloatingAgentGrams) <= POST_ADDITION_MATCH_TOLERANCE_GRAMS
        // The threshold is the larger of 1 g and 0.02% of the measured amount; for 10,000 g it is
        // 2 g.
        val mixSurplus = measuredGrams != null &&
            total > 0.0 &&
            !exactPostAddedDifference &&
            measurementAbsDifference > maxOf(1.0, measuredGrams * 0.0002)
        if (exactPostAddedDifference) {
            val percentage = postAddedFloatingAgentGrams / measuredGrams * 100.0
            warnings += "原料合计比生产数量多 ${measurementAbsDifference.formatOcrNumber()} g，恰好等于后加浮花剂用量（基料的 ${percentage.formatOcrNumber()}%），仅供核对参考。"
        } else if (mixSurplus) {
            warnings += "原料合计与生产数量相差 ${measurementAbsDifference.formatOcrNumber()} g，请核对用量和单位。"
        }

        // The weights sum to 1.0. With all three headers, 4 rows and 3 of them not needing review,
        // the score is 0.38 + 0.21 + 0.15 = 0.74.
        val confidence = (
            (if (physicalProductName.isNotBlank()) 0.18 else 0.0) +
                (if (powderProductName.isNotBlank()) 0.12 else 0.0) +
                (if (productionQuantity.isNotBlank()) 0.08 else 0.0) +
                ingredients.size.coerceAtMost(8) / 8.0 * 0.42 +
                (if (ingredients.isNotEmpty()) ingredients.count { !it.needsReview }.toDouble() / ingredients.size * 0.20 else 0.0)
            )
        val readinessPenalty = when {
            knownProductNameMismatch -> 0.18
            useKnownMissingName -> 0.12
            powderNameWasNormalized -> 0.05
            else -> 0.0
        } + (if (mixSurplus) 0.18 else 0.0)

        return FormulaOcrDraft(
            productName = physicalProductName,
            powderProductName = powderProductName,
            nonWatercolorProductName = powderProductName,
            formulaNo = formulaNo,
            version = version,
            effectiveDate = effectiveDate,
            customer = customer,
            reviewer = reviewer,
            reportedProductionQuantity = productionQuantity,
            ingredients = ingredients,
            originalBatchGrams = total,
            normalizedIngredients = normalizedIngredients,
            normalizationFactor = factor,
            confidence = (confidence - readinessPenalty).coerceIn(0.0, 1.0),
            warnings = warnings.distinct(),
            rawText = raw
        )
    }

    fun parseReviewedIngredients(text: String): Result<List<FormulaIngredient>> = runCatching {
        // A leading row number such as "1." or "2、" is stripped and full-width spaces become
        // spaces. Indexes in error messages count only non-blank lines. Any require or error
        // failure ends up as a failed Result carrying its message.
        val rows = text.lineSequence()
            .map { it.trim().replace(Regex("^\\d{1,3}[.、)）]\\s*"), "").replace("　", " ") }
            .filter { it.isNotBlank() }
            .mapIndexed { index, line ->
                val parts = if ("|" in line) line.split('|').map { it.trim() } else line.split(Regex("\\s{2,}")).map { it.trim() }
                require(parts.size >= 4) { "第 ${index + 1} 行格式错误，应为：物料编码 | 子件名称 | 规格型号 | 用量 | 单位" }
                // With four columns there is no specification, so the columns are code, name,
                // amount and unit. With five or more columns, columns 3 and 4 hold the amount and
                // unit, and extra columns are ignored.
                val amountIndex = if (parts.size >= 5) 3 else 2
                val unitIndex = if (parts.size >= 5) 4 else 3
                val amount = parseNumber(parts[amountIndex]) ?: error("第 ${index + 1} 行用量不是有效数字")
                val unit = normalizeUnit(parts[unitIndex])
                require(unit in setOf("g", "KG", "mg")) { "第 ${index + 1} 行单位只支持 g、KG 或 mg" }
                require(amount > 0.0) { "第 ${index + 1} 行用量必须大于 0" }
                FormulaIngredient(
                    code = parts[0],
                    name = parts[1],
                    specification = if (parts.size >= 5) parts[2] else "",
                    amount = grams(amount, unit),
                    remark = "",
                    originalAmount = amount,
                    originalUnit = unit,
                    confidence = 1.0,
                    needsReview = false
                )
            }
            .toList()
        require(rows.isNotEmpty()) { "至少需要一行原料" }
        rows
    }

    /**
     * Delegates to scaleToAtMostOneKilogram, so totals under 1 kg keep their size.
     */
    fun normalizeToOneKilogram(rows: List<FormulaIngredient>): List<FormulaIngredient> =
        scaleToAtMostOneKilogram(rows)

    /**
     * 无条件使用固定点最大余额法，将复核后的原料严格换算为 1 kg。
     */
    fun rescaleReviewedRowsToExactlyOneKilogram(rows: List<FormulaIngredient>): List<FormulaIngredient> =
        allocateFixedPoint(rows, ONE_KILOGRAM_MICROS)

    /**
     * 不足 1 kg 时只标准化单位，超过 1 kg 时换算为 1 kg。
     */
    fun scaleToAtMostOneKilogram(rows: List<FormulaIngredient>): List<FormulaIngredient> {
        val inputs = rows.map { gramsDecimal(it.originalAmount, it.originalUnit) }
        val origin = inputs.sumOf { it }
        require(origin > BigDecimal.ZERO) { "原料合计必须大于 0" }
        // For example, 0.5 KG plus 250 g gives an origin of 750 g and a target of 750,000,000
        // micros.
        val target = if (origin > ONE_KILOGRAM_GRAMS) {
            ONE_KILOGRAM_MICROS
        } else {
            origin.multiply(MICROS_PER_GRAM)
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact()
        }
        return allocateFixedPoint(rows, target)
    }

    /**
     * 按目标微克数做固定点分摊，并用最大余额法消除四舍五入误差，使各行微克之和与目标完全一致。
     */
    private fun allocateFixedPoint(
        rows: List<FormulaIngredient>,
        targetMicros: Long
    ): List<FormulaIngredient> {
        val inputs = rows.map { gramsDecimal(it.originalAmount, it.originalUnit) }
        val origin = inputs.sumOf { it }
        require(origin > BigDecimal.ZERO) { "原料合计必须大于 0" }
        require(targetMicros > 0L) { "目标克重必须大于 0" }

        // micros is mutable so the leftover pass can add to the same objects that the index map
        // reads later.
        data class Share(val index: Int, var micros: Long, val remainder: BigDecimal)
        val shares = inputs.mapIndexed { index, gram ->
            val raw = gram.multiply(BigDecimal.valueOf(targetMicros))
            /**
             * All values are positive here, so the integral quotient is the floor of gram × target
             * ÷ origin. Example: three 1,000 g rows with a 1e9 target each get 333,333,333 with a
             * remainder of 1,000.
             */
            val quotient = raw.divideToIntegralValue(origin).longValueExact()
            val remainder = raw.remainder(origin)
            Share(index, quotient, remainder)
        }
        val allocated = shares.sumOf { it.micros }
        var leftover = targetMicros - allocated
        // Each remainder is below the origin, so the leftover is smaller than the row count and a
        // row gains at most one micro. In the example, the leftover of 1 goes to row 0 because of
        // the tie-break on index.
        shares.sortedWith(compareByDescending<Share> { it.remainder }.thenBy { it.index })
            .forEach { share ->
                if (leftover > 0L) {
                    share.micros += 1L
                    leftover -= 1L
                }
            }
        check(leftover == 0L) { "固定点换算余额未能完整分摊" }
        val microsByIndex = shares.associate { it.index to it.micros }
        // Only amount and remark change; the original amount and unit are kept for re-editing.
        return rows.mapIndexed { index, row ->
            row.copy(
                amount = microsByIndex.getValue(index).toDouble() / MICROS_PER_GRAM_LONG,
                remark = ""
            )
        }
    }

    fun originalTotalGrams(rows: List<FormulaIngredient>): Double = rows.sumOf { grams(it.originalAmount, it.originalUnit) }

    /**
     * This is the same rule as the factor computed inside parse.
     */
    fun normalizationFactor(rows: List<FormulaIngredient>): Double {
        val total = originalTotalGrams(rows)
        require(total > 0.0) { "原料合计必须大于 0" }
        return if (total > 1000.0) 1000.0 / total else 1.0
    }

    /**
     * Returns "" when nothing is left after parentheticals are removed.
     */
    fun normalizePowderProductName(value: String): String {
        val presentation = normalizeParentPresentation(value)
        if (presentation.isBlank()) return ""
        val compact = presentation
            .replace(Regex("\\s+"), "")
            .replace("防溼", "防湿")
            .replace("静電", "静电")
            .replace("自動", "自动")
        val parentheticalFinish = Regex("[（(]([^（）()]+)[）)]")
            .find(compact)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
        // Without a parenthetical, takes the text from the first finish keyword to the end,
        // trimmed of '-' and '_'. For example, "X-三防抗菌" gives "三防抗菌" and the result "粉末三防抗菌".
        // Without a keyword, the compact text is returned as is.
        val finish = parentheticalFinish.ifBlank {
            powderFinishPattern.find(compact)?.range?.first
                ?.let { compact.substring(it).trim('-', '_') }
                .orEmpty()
        }
        return if (powderFinishPattern.containsMatchIn(finish)) "粉末$finish" else compact
    }

    /**
     * Half-width parentheses become full-width first, so one pass removes innermost groups of
     * either kind; for example, "ABC(10)" becomes "ABC".
     */
    private fun normalizeParentPresentation(value: String): String =
        value.trim()
            .replace('(', '（')
            .replace(')', '）')
            .replace(Regex("（[^（）]*）"), "")

    /**
     * Each line tries the pipe table (confidence 0.99), then rowPattern (0.93), then the no-code
     * pattern (0.62). Lines that are used or excluded go into consumed, so the three-line pass
     * afterwards only looks at leftover lines. Only the 0.62 and 0.72 paths produce rows that need
     * review.
     */
    private fun parseIngredients(lines: List<String>, warnings: MutableList<String>): List<FormulaIngredient> {
        val result = mutableListOf<FormulaIngredient>()
        val consumed = mutableSetOf<Int>()
        lines.forEachIndexed { index, line ->
            val parts = line.split('|').map { it.trim() }
            // A pipe row that fails these checks, for example because of an unknown unit, falls
            // through to the regex attempts below.
            if (parts.size >= 5) {
                val amount = parseNumber(parts[3])
                val unit = normalizeUnit(parts[4])
                when {
                    isPackaging(parts[0], parts[1], parts[2]) -> {
                        consumed += index
                        addPackagingWarning(warnings, parts[0], parts[1])
                        return@forEachIndexed
                    }
                    parts[0].isNotBlank() && parts[1].isNotBlank() && amount != null && amount > 0.0 && unit in setOf("g", "KG", "mg") -> {
                        result += ingredient(parts[0], parts[1], amount, unit, 0.99, specification = parts[2])
                        consumed += index
                        return@forEachIndexed
                    }
                }
            }
            val match = rowPattern.matchEntire(line)
            if (match != null) {
                val amount = parseNumber(match.groupValues[3]) ?: return@forEachIndexed
                val unit = normalizeUnit(match.groupValues[4])
                if (amount <= 0.0) return@forEachIndexed
                val code = match.groupValues[1]
                val name = match.groupValues[2]
                if (isPackaging(code, name)) {
                    consumed += index
                    addPackagingWarning(warnings, code, name)
                } else {
                    result += ingredient(code, name, amount, unit, 0.93)
                    consumed += index
                }
                return@forEachIndexed
            }

            // 没有物料编码时，只按“名称 + 用量 + 单位”识别
            if (looksLikeTraceabilityMetadata(line)) return@forEachIndexed
            // The unit is not restricted on this path; an unrecognized unit is counted as grams by
            // grams().
            val noCodeMatch = noCodeRowPattern.matchEntire(line) ?: return@forEachIndexed
            val amount = parseNumber(noCodeMatch.groupValues[2]) ?: return@forEachIndexed
            val unit = normalizeUnit(noCodeMatch.groupValues[3])
            if (amount <= 0.0) return@forEachIndexed
            val name = noCodeMatch.groupValues[1]
            if (isPackaging("", name)) {
                consumed += index
                addPackagingWarning(warnings, "", name)
            } else {
                result += ingredient("", name, amount, unit, 0.62)
                consumed += index
                warnings += "“$name”只识别到物料名称和用量，已按单列校验规则导入；入检时仍需名称命中唯一档案。"
            }
        }

        // 编码、名称、用量被拆成连续三行的情况
        var index = 0
        // Slides over windows of three unconsumed lines: a code of four or more digits, a name,
        // and a line containing an amount. For example, "10023", "Resin" and "12.5g" become one
        // row, and the scan jumps 3 lines on success, otherwise 1.
        while (index + 2 < lines.size) {
            if (index in consumed || index + 1 in consumed || index + 2 in consumed) {
                index++
                continue
            }
            val code = lines[index]
            val name = lines[index + 1]
            val amountLine = amountWithUnit.find(lines[index + 2])
            val validCode = code.matches(Regex("\\d{4,}"))
            val validName = name.length in 1..60 && !looksLikeTraceabilityMetadata(name)
            if (validCode && validName && amountLine != null) {
                val amount = parseNumber(amountLine.groupValues[1])
                val unit = normalizeUnit(amountLine.groupValues[2])
                if (amount != null && amount > 0.0) {
                    if (isPackaging(code, name)) {
                        consumed += setOf(index, index + 1, index + 2)
                        addPackagingWarning(warnings, code, name)
                        index += 3
                        continue
                    }
                    result += ingredient(code, name, amount, unit, 0.72)
                    consumed += setOf(index, index + 1, index + 2)
                    index += 3
                    continue
                }
            }
            index++
        }
        return result
    }

    /**
     * A row is packaging when its compacted code starts with "PM-" or when any packaging word
     * appears in the name and specification with spaces, pipes and commas removed.
     */
    private fun isPackaging(code: String, name: String, specification: String = ""): Boolean {
        val compactCode = code.replace("[\\s|,，]+".toRegex(), "")
        val searchable = "$name $specification".replace("[\\s|,，]+".toRegex(), "")
        return compactCode.startsWith("PM-", ignoreCase = true) || packagingWords.any { searchable.contains(it) }
    }

    private fun addPackagingWarning(warnings: MutableList<String>, code: String, name: String) {
        val label = listOf(code.trim(), name.trim()).filter { it.isNotBlank() }.joinToString(" ")
        warnings += "已排除包装物行“$label”，请人工复核。"
    }

    private fun ingredient(
        code: String,
        name: String,
        amount: Double,
        unit: String,
        confidence: Double,
        specification: String = ""
    ): FormulaIngredient = FormulaIngredient(
        code = code.trim(),
        name = name.trim(),
        specification = specification.trim(),
        amount = grams(amount, unit),
        remark = "",
        originalAmount = amount,
        originalUnit = normalizeUnit(unit),
        confidence = confidence,
        needsReview = confidence < 0.85 || code.isBlank()
    )

    private fun value(lines: List<String>, vararg labels: String): String {
        labels.forEach { label ->
            lines.forEachIndexed { index, line ->
                val inline = Regex("^${Regex.escape(label)}[:：\\s]*(.+)$").find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                // Labels are tried in order, each over all lines. A longer label must come before
                // its prefix, as with the reviewer labels, or the shorter label would return the
                // rest of the longer one. For example, "版次: A" yields "A". A line that is only the
                // label takes the next line unless that line is itself a label.
                if (inline.isNotBlank() && inline != label) return inline
                if (line == label && index + 1 < lines.size) {
                    val next = lines[index + 1].trim()
                    if (next.isNotBlank() && !looksLikeTraceabilityMetadata(next)) return next
                }
            }
        }
        return ""
    }

    /**
     * Returns the matched number with its unit text, taken from after the label or else from the
     * next line. If neither holds a number, scanning continues with later lines.
     */
    private fun productionQuantity(lines: List<String>): String {
        val labels = listOf("生产数量", "生產數量", "产品产量", "產品產量")
        lines.forEachIndexed { index, line ->
            val label = labels.firstOrNull { line.contains(it) } ?: return@forEachIndexed
            val afterLabel = line.substringAfter(label).trim(':', '：', ' ')
            amountWithUnit.find(afterLabel)?.value
                ?.takeIf(String::isNotBlank)
                ?.let { return it }
            if (index + 1 < lines.size) {
                amountWithUnit.find(lines[index + 1])?.value
                    ?.takeIf(String::isNotBlank)
                    ?.let { return it }
            }
        }
        return ""
    }

    /**
     * Matches a bare label, a label followed by a colon, whitespace or the end, or a label with a
     * unit in parentheses such as a "(g)" column header.
     */
    private fun looksLikeTraceabilityMetadata(line: String): Boolean {
        val normalized = line.trim()
        return (ignoredRowWords + listOf("产品编码", "產品編碼", "产品名称", "產品名稱", "型号", "型號")).any { word ->
            normalized == word ||
                normalized.matches(Regex("^${Regex.escape(word)}(?:[:：\\s]|$).*")) ||
                normalized.matches(Regex("^${Regex.escape(word)}[（(](?:KG|kg|g|mg)[）)]$"))
        }
    }

    /**
     * Maps full-width digits, comma, period and colon to ASCII and no-break spaces to spaces. As a
     * result, a full-width comma acts as a row separator in the patterns above.
     */
    private fun normalizeLayout(text: String): String =
        buildString(text.length) {
            text.forEach { char ->
                append(
                    when (val index = "０１２３４５６７８９".indexOf(char)) {
                        in 0..9 -> "0123456789"[index]
                        else -> when (char) {
                            '，' -> ','
                            '．' -> '.'
                            '：' -> ':'
                            '\u00A0' -> ' '
                            else -> char
                        }
                    }
                )
            }
        }

    /**
     * Commas are dropped, so "1,250" becomes 1250. Letters commonly misread by OCR map to digits,
     * so "l2.S" becomes 12.5. Returns null when the result is still not a number.
     */
    private fun parseNumber(value: String): Double? {
        val numeric = buildString {
            value.trim().forEach { character ->
                when (character) {
                    '，', ',' -> Unit
                    'O', 'o' -> append('0')
                    'I', 'l', '|', 'Ｉ' -> append('1')
                    'S', 's' -> append('5')
                    '．' -> append('.')
                    else -> append(character)
                }
            }
        }
        return numeric.toDoubleOrNull()
    }

    /**
     * Idempotent: "KG" lowercases to "kg" and maps back to "KG", which lets grams() re-normalize
     * units that are already stored. Unknown units come back lowercased.
     */
    private fun normalizeUnit(unit: String): String {
        val normalized = unit.trim().lowercase()
        return when (normalized) {
            "克", "g" -> "g"
            "千克", "公斤", "kg" -> "KG"
            "毫克", "mg" -> "mg"
            else -> normalized
        }
    }

    private fun grams(amount: Double, unit: String): Double = when (normalizeUnit(unit)) {
        "KG" -> amount * 1000.0
        "mg" -> amount / 1000.0
        else -> amount
    }

    /**
     * BigDecimal.valueOf uses the Double's shortest decimal form, and dividing by 1000 always
     * terminates, so no rounding mode is needed.
     */
    private fun gramsDecimal(amount: Double, unit: String): BigDecimal = when (normalizeUnit(unit)) {
        "KG" -> BigDecimal.valueOf(amount).multiply(ONE_KILOGRAM_GRAMS)
        "mg" -> BigDecimal.valueOf(amount).divide(ONE_KILOGRAM_GRAMS)
        else -> BigDecimal.valueOf(amount)
    }

    private fun normalizedMicros(rows: List<FormulaIngredient>): Long =
        rows.sumOf { gramsToMicros(it.amount) }

    /**
     * Rounds half up to whole micros; longValueExact throws ArithmeticException if the value does
     * not fit in a Long.
     */
    private fun gramsToMicros(value: Double): Long = BigDecimal.valueOf(value)
        .multiply(MICROS_PER_GRAM)
        .setScale(0, RoundingMode.HALF_UP)
        .longValueExact()

    /**
     * Whitespace is removed first, so the phrase matches even when OCR split it with spaces, in
     * either the name or the specification.
     */
    private fun isPostAddedFloatingAgent(ingredient: FormulaIngredient): Boolean =
        listOf(ingredient.name, ingredient.specification)
            .any { it.replace(Regex("\\s+"), "").contains("後加浮花") }

    /**
     * The unit comes from the same regex match, so a number without a unit counts as grams.
     */
    private fun measurementGrams(value: String): Double? {
        val match = amountWithUnit.find(value) ?: return null
        return parseNumber(match.groupValues[1])?.let { grams(it, match.groupValues[2]) }
    }
}
