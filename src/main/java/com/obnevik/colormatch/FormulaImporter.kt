package com.obnevik.colormatch

object FormulaImporter {
    private const val MAX_REPORTED_ERRORS = 20

    const val EXAMPLE_CSV = """colorNo,name,customer,status,baseSystem,powderVendor,ratio,processNote,version,tags,finalDeltaE,standardL,standardA,standardB
HC-2026-001,客户A浅灰,客户A,生产可用,户外聚酯/TGIC W-01,供应商A,"R-606 钛白 40g / C-01 炭黑 0.08g",200℃×10min；膜厚70μm,v3,"浅灰|户外|铝型材",0.72,74.21,-0.83,2.16
"""

    fun parse(text: String, nowMillis: Long = System.currentTimeMillis()): FormulaImportResult {
        // The BOM is stripped and blank lines are dropped before row numbering, so reported row
        // numbers count only non-blank lines. A quoted field cannot span lines because each
        // physical line is parsed on its own.
        val lines = text.removePrefix("\uFEFF")
            .lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toList()
        if (lines.isEmpty()) return FormulaImportResult(emptyList(), 0, 0, listOf("文件为空。"))

        // The delimiter is taken from the header alone, and every data row is split with it.
        val delimiter = detectDelimiter(lines.first())
        val headers = parseRow(lines.first(), delimiter).map { it.normalizeHeader() }
        // Aliases are normalized the same way as headers, so "Lab_L" and "lab l" both match
        // "lab_l". If several columns match, the first one wins.
        fun index(vararg aliases: String): Int = headers.indexOfFirst { it in aliases.map { it.normalizeHeader() }.toSet() }

        val colorNoIndex = index("colorno", "code", "色号", "型号", "色卡型号")
        val nameIndex = index("name", "formulaname", "配方名称", "名称")
        val customerIndex = index("customer", "客户", "客户名称")
        val statusIndex = index("status", "状态", "配方状态")
        val baseIndex = index("basesystem", "base", "基粉体系", "基料体系", "树脂体系")
        val vendorIndex = index("powdervendor", "vendor", "supplier", "粉末厂家", "供应商", "厂家")
        val ratioIndex = index("ratio", "formula", "ingredients", "配方", "配方明细", "比例")
        val processIndex = index("processnote", "process", "工艺", "工艺备注", "烘烤条件")
        val versionIndex = index("version", "版本")
        val tagsIndex = index("tags", "tag", "标签", "关键词")
        val deltaEIndex = index("finaldeltae", "deltae", "最终deltae", "最终色差")
        val labLIndex = index("standardl", "lab_l", "l", "标准l", "标准样板l")
        val labAIndex = index("standarda", "lab_a", "a", "标准a", "标准样板a")
        val labBIndex = index("standardb", "lab_b", "b", "标准b", "标准样板b")

        val missingHeaders = buildList {
            if (colorNoIndex < 0) add("缺少色号列：colorNo / 色号 / 型号。")
            if (ratioIndex < 0) add("缺少配方明细列：ratio / 配方 / 配方明细。")
        }
        if (missingHeaders.isNotEmpty()) {
            // When a required column is missing, every data row counts as both total and skipped.
            return FormulaImportResult(emptyList(), lines.size - 1, lines.size - 1, missingHeaders)
        }

        val imported = linkedMapOf<String, Formula>()
        val errors = mutableListOf<String>()
        var skipped = 0
        fun addError(message: String) {
            // Only the first 20 messages are kept, but `skipped` keeps counting past that.
            if (errors.size < MAX_REPORTED_ERRORS) errors += message
        }
        lines.drop(1).forEachIndexed { zeroBasedIndex, line ->
            val rowNumber = zeroBasedIndex + 2
            val values = parseRow(line, delimiter)
            // Short rows read missing cells as empty rather than failing.
            fun value(position: Int): String = if (position in values.indices) values[position].trim() else ""
            val colorNo = value(colorNoIndex).uppercase()
            val ratio = value(ratioIndex)
            if (colorNo.isBlank() || ratio.isBlank()) {
                skipped += 1
                addError("第 $rowNumber 行：色号或配方明细为空。")
                return@forEachIndexed
            }
            val version = value(versionIndex).ifBlank { "v1" }
            val customer = value(customerIndex).ifBlank { "通用" }
            val baseSystem = value(baseIndex)
            // The key ignores case and punctuation, so "hc-2026-001" and "HC2026001" are the same
            // formula. Base system is part of the key even though the duplicate message omits it.
            val key = identityKey(colorNo, version, customer, baseSystem)
            val finalDeltaEText = value(deltaEIndex)
            val finalDeltaE = finalDeltaEText.toDecimalOrNull()
            if (finalDeltaEText.isNotBlank() && (finalDeltaE == null || finalDeltaE < 0 || finalDeltaE.isInfinite() || finalDeltaE.isNaN())) {
                skipped += 1
                addError("第 $rowNumber 行 $colorNo：最终 DeltaE 必须是大于等于 0 的数字。")
                return@forEachIndexed
            }
            val labTexts = listOf(value(labLIndex), value(labAIndex), value(labBIndex))
            val hasAnyLab = labTexts.any { it.isNotBlank() }
            val hasAllLab = labTexts.all { it.isNotBlank() }
            // Lab values are all-or-none; a partial triple rejects the row.
            if (hasAnyLab && !hasAllLab) {
                skipped += 1
                addError("第 $rowNumber 行 $colorNo：标准 Lab 必须同时填写 L、a、b 三项。")
                return@forEachIndexed
            }
            val labColor = if (hasAllLab) {
                val parsedLab = labTexts.map { it.toDecimalOrNull() }
                val labL = parsedLab[0]
                val labA = parsedLab[1]
                val labB = parsedLab[2]
                if (
                    labL == null || labA == null || labB == null ||
                    labL.isInfinite() || labL.isNaN() || labA.isInfinite() || labA.isNaN() || labB.isInfinite() || labB.isNaN() ||
                    labL !in 0.0..100.0 || labA !in -200.0..200.0 || labB !in -200.0..200.0
                ) {
                    skipped += 1
                    addError("第 $rowNumber 行 $colorNo：标准 Lab 无效，L 应为 0–100，a/b 应为 -200–200。")
                    return@forEachIndexed
                }
                LabColor(labL, labA, labB)
            } else {
                null
            }
            val formula = Formula(
                id = stableId(key),
                colorNo = colorNo,
                powderVendor = value(vendorIndex).ifBlank { "未填写" },
                ratio = ratio,
                processNote = value(processIndex),
                version = version,
                customer = customer,
                name = value(nameIndex),
                baseSystem = baseSystem,
                status = FormulaStatus.fromStorage(value(statusIndex)),
                tags = splitTags(value(tagsIndex)),
                ingredients = parseIngredients(ratio),
                finalDeltaE = finalDeltaE,
                source = "表格导入",
                standardLab = labColor,
                createdAtMillis = nowMillis,
                updatedAtMillis = nowMillis
            )
            // A later duplicate replaces the earlier one and is counted as skipped, although its
            // data is the one kept.
            if (imported.put(key, formula) != null) {
                skipped += 1
                addError("第 $rowNumber 行：$colorNo / $version / $customer 重复，已采用文件中最后一条。")
            }
        }
        // Versions are compared as text, so "v9" sorts before "v10".
        return FormulaImportResult(
            formulas = imported.values.sortedWith(
                compareBy<Formula> { it.colorNo }.thenByDescending { it.version }.thenBy { it.customer }
            ),
            totalRows = lines.size - 1,
            skippedRows = skipped,
            errors = errors
        )
    }

    /**
     * Items that lack a recognizable amount are dropped silently.
     */
    fun parseIngredients(ratio: String): List<FormulaIngredient> = ratio.split(Regex("[/|；;\\n]+"))
        .mapNotNull { item ->
            val line = item.trim()
            if (line.isBlank()) return@mapNotNull null
            // For example, "R-606 钛白 40g" gives label "R-606 钛白", amount 40 and unit g. The
            // optional minus lets negative amounts match so the next check can reject them.
            val match = Regex("(.+?)\\s*[:：]?\\s*(-?\\d+(?:[.,]\\d+)?)\\s*(%|g|kg|克|千克)?\\s*$", RegexOption.IGNORE_CASE)
                .matchEntire(line) ?: return@mapNotNull null
            val amount = match.groupValues[2].toDecimalOrNull() ?: return@mapNotNull null
            if (amount.isInfinite() || amount.isNaN() || amount < 0) return@mapNotNull null
            val label = match.groupValues[1].trim().trimEnd(':', '：')
            // The barcode is the leading ASCII run, e.g. "R-606". A label without one gets an
            // empty code, and its name is the whole label.
            val code = Regex("^[A-Za-z0-9][A-Za-z0-9:._-]*").find(label)?.value.orEmpty()
            FormulaIngredient(
                code = code,
                name = label.removePrefix(code).trim().ifBlank { code },
                amount = amount,
                unit = when (match.groupValues[3].lowercase()) {
                    "", "%" -> "%"
                    "kg", "千克" -> "kg"
                    else -> "g"
                }
            )
        }

    fun identityKey(colorNo: String, version: String, customer: String, baseSystem: String = ""): String =
        listOf(colorNo, version, customer, baseSystem).joinToString("|") { value ->
            value.uppercase().filter { it.isLetterOrDigit() }
        }

    /**
     * Tags are deduplicated and capped at 20.
     */
    private fun splitTags(value: String): List<String> = value
        .split(Regex("[|/，,；;]+"))
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(20)

    /**
     * Both comma forms become a decimal point, so "1,5" and "1，5" read as 1.5.
     */
    private fun String.toDecimalOrNull(): Double? =
        trim().replace('，', '.').replace(",", ".").toDoubleOrNull()

    /**
     * Same key gives the same id on re-import. toUInt keeps the hex free of a minus sign.
     */
    private fun stableId(value: String): String = "formula-import-${value.hashCode().toUInt().toString(16)}"

    private fun String.normalizeHeader(): String = trim()
        .lowercase()
        .replace("*", "")
        .replace(Regex("[\\s_\\-()]"), "")

    private fun detectDelimiter(header: String): Char =
        listOf('\t', ',', ';').maxBy { countDelimiter(header, it) }.let {
            if (countDelimiter(header, it) > 0) it else ','
        }

    // Counts delimiters that are outside double-quoted sections.
    private fun countDelimiter(line: String, delimiter: Char): Int {
        var count = 0
        var quoted = false
        for (char in line) {
            if (char == '"') {
                quoted = !quoted
            } else if (char == delimiter && !quoted) {
                count += 1
            }
        }
        return count
    }

    private fun parseRow(line: String, delimiter: Char): List<String> {
        val values = mutableListOf<String>()
        val builder = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // A doubled quote inside a quoted field stands for one literal quote.
                char == '"' && quoted && index + 1 < line.length && line[index + 1] == '"' -> {
                    builder.append('"')
                    index += 1
                }
                // Quote characters toggle quoting and are never copied into the field.
                char == '"' -> quoted = !quoted
                char == delimiter && !quoted -> {
                    values += builder.toString().trim()
                    builder.clear()
                }
                else -> builder.append(char)
            }
            index += 1
        }
        // The last field is always added, so a trailing delimiter yields an empty final cell.
        values += builder.toString().trim()
        return values
    }
}
