/*
 * Turns a delimited text table of coated color codes into ColorCard entries with row counts and
 * error messages. parse reads the header once to pick the delimiter and find columns by alias. It
 * then passes each data row through code normalization, Lab or HEX reading, range checks and
 * de-duplication by normalized code. Rejected rows are counted and reported, and the cards are
 * sorted with pantoneCodeComparator.
 */
package com.obnevik.colormatch

object PantoneCImporter {
    const val CONFIGURED_COATED_EDITION_TARGET_COUNT = 2369

    @Deprecated(
        message = "Use CONFIGURED_COATED_EDITION_TARGET_COUNT; this value is edition-specific.",
        replaceWith = ReplaceWith("CONFIGURED_COATED_EDITION_TARGET_COUNT")
    )
    /**
     * Has the same value as the new name, so existing references keep compiling.
     */
    const val EXPECTED_FORMULA_GUIDE_COLOR_COUNT = CONFIGURED_COATED_EDITION_TARGET_COUNT

    /**
     * Caps only the stored messages; every skipped row is still counted.
     */
    private const val MAX_REPORTED_ERRORS = 20

    /**
     * Every header here matches an alias that parse looks up, so this text imports as one valid
     * row.
     */
    const val EXAMPLE_CSV: String =
        "code,name,englishName,hex,L,a,b,note\n" +
            "100 C,潘通100黄,Pantone 100 C,#F4ED7C,92.1,-5.2,58.4,示例行-请替换为授权或实测数据\n"

    fun parse(text: String): PantoneImportResult {
        // Blank lines are dropped, so row numbers in messages count only non-blank lines, with the
        // header as row 1.
        val lines = text
            .removePrefix("\uFEFF")
            .lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toList()

        if (lines.isEmpty()) {
            return PantoneImportResult(
                colors = emptyList(),
                sourceRowCount = 0,
                skippedRowCount = 0,
                errors = listOf("文件为空。")
            )
        }

        val delimiter = detectDelimiter(lines.first())
        val header = parseRow(lines.first(), delimiter).map { normalizeHeader(it) }
        val codeIndex = findHeader(header, "code", "colorno", "pantone", "色号", "编号")
        val nameIndex = findHeader(header, "name", "chinesename", "名称", "中文名")
        val englishNameIndex = findHeader(header, "englishname", "english", "英文名")
        val hexIndex = findHeader(header, "hex", "hexcolor", "html", "网页色")
        val lIndex = findHeader(header, "l", "lvalue", "labl", "亮度")
        val aIndex = findHeader(header, "a", "avalue", "laba", "红绿轴")
        val bIndex = findHeader(header, "b", "bvalue", "labb", "黄蓝轴")
        val noteIndex = findHeader(header, "note", "remark", "备注", "说明")

        val headerErrors = buildList {
            if (codeIndex < 0) add("缺少色号列：code / colorNo / 色号。")
            // Each row can get its color from HEX or from Lab, so the header is rejected only when
            // both sources are missing.
            if (hexIndex < 0 && (lIndex < 0 || aIndex < 0 || bIndex < 0)) {
                add("至少需要 HEX 列，或同时提供 L、a、b 三列。")
            }
        }
        if (headerErrors.isNotEmpty()) {
            // With an unusable header, every data row counts as skipped.
            return PantoneImportResult(emptyList(), lines.size - 1, lines.size - 1, headerErrors)
        }

        val colorsByCode = LinkedHashMap<String, ColorCard>()
        val errors = mutableListOf<String>()
        var skipped = 0

        lines.drop(1).forEachIndexed { rowOffset, line ->
            val rowNumber = rowOffset + 2
            val cells = parseRow(line, delimiter)
            val code = normalizePantoneCCode(cells.valueAt(codeIndex))
            if (code == null) {
                skipped += 1
                errors.addError("第 $rowNumber 行：色号为空，或不是 C 卡色号。")
                return@forEachIndexed
            }

            val hex = normalizeHex(cells.valueAt(hexIndex))
            val lab = readLab(cells.valueAt(lIndex), cells.valueAt(aIndex), cells.valueAt(bIndex))
                ?: hex?.let { ColorMath.hexToLab(it) }
            if (lab == null || !lab.isValidLab()) {
                skipped += 1
                errors.addError("第 $rowNumber 行 $code：Lab/HEX 缺失或超出有效范围。")
                return@forEachIndexed
            }

            val chineseName = cells.valueAt(nameIndex).trim()
            val englishName = cells.valueAt(englishNameIndex).trim()
            val importedNote = cells.valueAt(noteIndex).trim()
            val id = stableId(code)
            // A non-null previous card means a duplicate: the later row replaces it but keeps the
            // first row's map position, and it is counted as skipped although its data is kept.
            if (colorsByCode.put(
                    code,
                    ColorCard(
                        id = id,
                        colorNo = code,
                        name = chineseName.ifBlank { englishName.ifBlank { code } },
                        source = "用户导入 Pantone C 数据",
                        lab = lab,
                        note = importedNote.ifBlank { "授权表格或本厂实测导入；请保留原始数据来源和测量条件。" },
                        collection = "Pantone Formula Guide Coated",
                        hexColor = hex,
                        englishName = englishName,
                        isReferenceData = false
                    )
                ) != null
            ) {
                skipped += 1
                errors.addError("第 $rowNumber 行：$code 重复，已采用文件中最后一条。")
            }
        }

        return PantoneImportResult(
            colors = colorsByCode.values.sortedWith(pantoneCodeComparator()),
            sourceRowCount = lines.size - 1,
            skippedRowCount = skipped,
            errors = errors
        )
    }

    /**
     * Example: ' pantone 100c ' becomes 'PANTONE 100C', then '100C', then body '100', giving
     * 'PANTONE 100 C'. A bare '100' is accepted too, while '100 U' returns null.
     */
    fun normalizePantoneCCode(value: String): String? {
        val normalized = value.trim().uppercase()
            .replace(Regex("\\s+"), " ")
            .removePrefix("PANTONE")
            .trim()
        if (normalized.isBlank() || normalized.endsWith(" U") || normalized.contains(Regex("[0-9]U$"))) {
            return null
        }
        val body = normalized
            .replace(Regex("\\s+C$"), "")
            .replace(Regex("(?<=\\d)C$"), "")
            .trim()
        if (body.isBlank()) return null
        return "PANTONE $body C"
    }

    /**
     * Orders by the first run of digits, so 100 precedes 1000 whatever the text order; codes
     * without digits go last, and ties fall back to the full code.
     */
    fun pantoneCodeComparator(): Comparator<ColorCard> =
        compareBy<ColorCard> { numericCode(it.colorNo) ?: Int.MAX_VALUE }.thenBy { it.colorNo }

    private fun readLab(lText: String, aText: String, bText: String): LabColor? {
        if (lText.isBlank() || aText.isBlank() || bText.isBlank()) return null
        val l = parseDecimal(lText) ?: return null
        val a = parseDecimal(aText) ?: return null
        val b = parseDecimal(bText) ?: return null
        return LabColor(l, a, b)
    }

    private fun parseDecimal(value: String): Double? =
        value.trim().replace('，', '.').replace(',', '.').toDoubleOrNull()

    private fun LabColor.isValidLab(): Boolean =
        l in 0.0..100.0 &&
            a in -200.0..200.0 &&
            b in -200.0..200.0

    private fun normalizeHex(value: String): String? {
        val text = value.trim().uppercase()
        if (text.isBlank()) return null
        // The hash is optional on input; shorthand and eight-digit forms yield null.
        val withHash = if (text.startsWith("#")) text else "#$text"
        return withHash.takeIf { it.matches(Regex("#[0-9A-F]{6}")) }
    }

    /**
     * Example: PANTONE 100 C gives pantone-c-pantone-100-c; each run of other characters becomes
     * one hyphen.
     */
    private fun stableId(code: String): String =
        "pantone-c-" + code.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { code.hashCode().toUInt().toString(16) }

    private fun numericCode(code: String): Int? =
        Regex("\\d+").find(code)?.value?.toIntOrNull()

    private fun findHeader(header: List<String>, vararg aliases: String): Int {
        // Aliases get the same normalization as header cells; the first match wins, and -1 means
        // the column is absent.
        val normalizedAliases = aliases.map { normalizeHeader(it) }.toSet()
        return header.indexOfFirst { it in normalizedAliases }
    }

    /**
     * Example: 'L*' becomes 'l', and 'English Name' becomes 'englishname'.
     */
    private fun normalizeHeader(value: String): String =
        value.trim().lowercase()
            .replace("*", "")
            .replace(Regex("[\\s_\\-()]"), "")

    /**
     * Picks the delimiter that appears most often outside quotes; a tie keeps the earliest of tab,
     * comma and semicolon, and a header with none of them falls back to comma.
     */
    private fun detectDelimiter(header: String): Char =
        listOf('\t', ',', ';').maxByOrNull { delimiter ->
            countDelimiter(header, delimiter)
        }?.takeIf { countDelimiter(header, it) > 0 } ?: ','

    private fun countDelimiter(line: String, delimiter: Char): Int {
        var count = 0
        var inQuotes = false
        line.forEach { char ->
            if (char == '"') {
                // A doubled quote toggles twice, which leaves the state as parseRow sees it.
                inQuotes = !inQuotes
            } else if (char == delimiter && !inQuotes) {
                count += 1
            }
        }
        return count
    }

    private fun parseRow(line: String, delimiter: Char): List<String> {
        val values = mutableListOf<String>()
        val value = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < line.length) {
            val char = line[index]
            when {
                // Inside quotes, a doubled quote is a literal quote; the extra step skips its
                // second half.
                char == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    value.append('"')
                    index += 1
                }
                char == '"' -> inQuotes = !inQuotes
                char == delimiter && !inQuotes -> {
                    values.add(value.toString().trim())
                    value.setLength(0)
                }
                else -> value.append(char)
            }
            index += 1
        }
        // The last cell has no trailing delimiter, so it is added here.
        values.add(value.toString().trim())
        return values
    }

    private fun List<String>.valueAt(index: Int): String =
        if (index >= 0 && index < size) this[index] else ""

    private fun MutableList<String>.addError(message: String) {
        if (size < MAX_REPORTED_ERRORS) add(message)
    }
}
