/*
 * Converts the six-reference Lab CSV text into ColorCard objects, or throws on the first bad row,
 * so one error rejects the whole file. rows splits non-blank lines with parseCsvRow, and index
 * maps normalized header names to column positions. parse then reads each data row by column name
 * and checks it against the fixed dataset table. It rejects unknown or mismatched datasets,
 * non-numeric record IDs, duplicate record IDs or codes within a dataset, and out-of-range Lab
 * values. normalizeCode is shared with other code in the module so codes compare the same way
 * outside the parser.
 */
package com.obnevik.colormatch

import java.io.BufferedReader
import java.io.StringReader
import java.text.Normalizer

/** Normalizes the prepared six-reference Lab CSV into the app's ColorCard model. */
object ExpandedColorBookParser {
    /**
     * Expected slug and collection name for one dataset ID. Each row's own slug and collection
     * must equal these exactly.
     */
    private data class Dataset(
        val id: String,
        val slug: String,
        val collection: String,
    )

    /**
     * Keyed by ID, so a row's datasetid column selects which slug and collection it must carry.
     */
    private val datasets = listOf(
        Dataset("67", "ncs", "瑞士NCS色卡"),
        Dataset("66", "dulux-cp4", "多乐士CP4调色系统"),
        Dataset("65", "nippon-1988", "立邦1988色卡"),
        Dataset("53", "cbcc", "CBCC"),
        Dataset("40", "red-lion", "红狮色卡"),
        Dataset("23", "qise-gsb05-1426-2001", "祁色 GSB05-1426-2001"),
    ).associateBy { it.id }

    fun parse(text: String): List<ColorCard> {
        val records = rows(text)
        require(records.isNotEmpty()) { "Six-reference CSV is empty" }
        val header = index(records.first())
        val seenRecordIds = HashSet<String>()
        val seenCodes = HashSet<String>()
        // position counts data rows after the header is dropped, so position 0 is reported as row
        // 2.
        return records.drop(1).mapIndexedNotNull { position, values ->
            if (values.all { it.isBlank() }) return@mapIndexedNotNull null
            // 1-based CSV line number, counting the header line
            val row = position + 2
            val datasetId = value(values, header, "datasetid").trim()
            val dataset = requireNotNull(datasets[datasetId]) {
                "Unknown dataset ID at CSV row $row: $datasetId"
            }
            val slug = value(values, header, "datasetslug").trim()
            val collection = value(values, header, "collection").trim()
            require(slug == dataset.slug) {
                "Dataset slug mismatch at CSV row $row: $slug"
            }
            require(collection == dataset.collection) {
                "Dataset collection mismatch at CSV row $row: $collection"
            }
            val sourceRecordId = value(values, header, "sourcerecordid").trim()
            require(sourceRecordId.matches(Regex("\\d+"))) {
                "Invalid source record ID at CSV row $row: $sourceRecordId"
            }
            // A NUL separator joins the dataset and record IDs, so the same record ID may appear
            // in different datasets. add returns false on a repeat, which fails the require.
            require(seenRecordIds.add("$datasetId\u0000$sourceRecordId")) {
                "Duplicate source record ID in ${dataset.collection}: $sourceRecordId"
            }
            val displayCode = clean(value(values, header, "code"))
            // Uniqueness uses the normalized code, so " s  1050-y" and "S 1050-Y" count as
            // duplicates, while the card keeps the cleaned display form.
            val normalizedCode = normalizeCode(displayCode)
            require(normalizedCode.isNotBlank()) { "Blank color code at CSV row $row" }
            require(seenCodes.add("$datasetId\u0000$normalizedCode")) {
                "Duplicate color code in ${dataset.collection}: $displayCode"
            }
            val l = number(values, header, "l")
            val a = number(values, header, "a")
            val b = number(values, header, "b")
            // L must lie in 0 to 100, and a and b in -200 to 200, inclusive.
            require(l in 0.0..100.0 && a in -200.0..200.0 && b in -200.0..200.0) {
                "Invalid Lab at CSV row $row: L=$l a=$a b=$b"
            }
            ColorCard(
                id = "builtin-sixref-${dataset.slug}-$sourceRecordId",
                colorNo = displayCode,
                name = clean(value(values, header, "name")).ifBlank { displayCode },
                source = "驰彩通色库 API 快照参考数据",
                lab = LabColor(l, a, b),
                note = "",
                collection = dataset.collection,
                hexColor = normalizeHex(value(values, header, "hex")),
                isReferenceData = true,
            )
        }
    }

    /**
     * NFKC folds full-width characters and whitespace is collapsed before uppercasing, so "ａｂ  1"
     * becomes "AB 1".
     */
    internal fun normalizeCode(value: String): String =
        clean(value).uppercase()

    private fun clean(value: String): String {
        val normal = Normalizer.normalize(value, Normalizer.Form.NFKC)
        return normal.trim().replace(Regex("\\s+"), " ")
    }

    private fun rows(text: String): List<List<String>> {
        // useLines closes the reader. Blank lines are dropped before splitting, so they never
        // reach parse as rows.
        BufferedReader(StringReader(text)).useLines { sequence ->
            return sequence
                .filter(String::isNotBlank)
                .map { parseCsvRow(it) }
                .toList()
        }
    }

    /** Splits one CSV line, honoring quoted fields and doubled quotes inside them. */
    private fun parseCsvRow(line: String): List<String> {
        val result = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val character = line[index]
            when {
                // Inside quotes, a doubled quote becomes one literal quote and the second is
                // skipped, so "a""b" yields a"b.
                character == '"' && quoted && index + 1 < line.length && line[index + 1] == '"' -> {
                    field.append('"')
                    index += 1
                }
                // Any other quote toggles quoting wherever it appears in the field, and the quote
                // itself is not kept.
                character == '"' -> quoted = !quoted
                character == ',' && !quoted -> {
                    result += field.toString()
                    field.setLength(0)
                }
                else -> field.append(character)
            }
            index += 1
        }
        require(!quoted) { "Unterminated quoted CSV field" }
        // The last field is added after the loop, so "a," gives ["a", ""].
        result += field.toString()
        return result
    }

    private fun index(header: List<String>): Map<String, Int> =
        header.mapIndexed { position, column ->
            column.trim().removePrefix("\uFEFF").lowercase() to position
        }.toMap()

    private fun value(values: List<String>, header: Map<String, Int>, name: String): String {
        val index = requireNotNull(header[name]) { "Missing CSV column: $name" }
        // A missing column is an error, but a row shorter than the header reads as an empty
        // string.
        return values.getOrNull(index).orEmpty()
    }

    /**
     * Non-numeric or blank cells throw IllegalStateException rather than IllegalArgumentException.
     */
    private fun number(values: List<String>, header: Map<String, Int>, name: String): Double =
        checkNotNull(value(values, header, name).trim().toDoubleOrNull()) {
            "Invalid number in column $name: ${value(values, header, name)}"
        }

    private fun normalizeHex(raw: String): String? {
        // Accepts an optional "#" and either case: "ab12cd" gives "#AB12CD", and "#abc" gives
        // null.
        val hex = raw.trim().removePrefix("#").uppercase()
        return hex.takeIf { it.matches(Regex("[0-9A-F]{6}")) }?.let { "#$it" }
    }
}
