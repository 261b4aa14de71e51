/*
 * Turns the text of bundled CSV color books into lists of ColorCard, with one public entry point
 * per book. Each entry point splits the text into non-blank lines and parses them with a
 * quote-aware field splitter. It maps the first row's normalized header names to column indexes,
 * then reads every later row by column name. Rows whose fields are all blank are skipped. A bad
 * code, a duplicate code, a missing column or an unparseable number throws, so one bad row rejects
 * the whole book.
 */
package com.obnevik.colormatch

import java.io.BufferedReader
import java.io.StringReader

/** Parses the bundled CSV color books into built-in color cards. */
object BundledColorBookParser {

    /**
     * Duplicates are checked on the value returned by normalizeFactoryColorCode, while the card
     * keeps the raw code as its name. So two raw codes that normalize to the same model fail the
     * build.
     */
    fun parseHaocaiStandard(text: String): List<ColorCard> {
        val rows = rows(text)
        require(rows.isNotEmpty()) { "Haocai standard CSV is empty" }
        val headers = index(rows.first())
        val seen = HashSet<String>()
        return rows.drop(1).mapIndexedNotNull { index, row ->
            if (row.all(String::isBlank)) return@mapIndexedNotNull null
            val sourceId = value(row, headers, "sourceid").trim()
            val colorCode = value(row, headers, "code").trim()
            val factoryModel = normalizeFactoryColorCode(colorCode)
            require(sourceId.matches(Regex("\\d+"))) { "Invalid Haocai source ID at CSV row ${index + 2}: $sourceId" }
            require(factoryModel.isNotBlank()) { "Invalid Haocai model at CSV row ${index + 2}: $colorCode" }
            require(seen.add(factoryModel)) { "Duplicate Haocai model: $colorCode" }
            val l = number(row, headers, "l")
            val a = number(row, headers, "a")
            val b = number(row, headers, "b")
            // L must lie in 0..100 and a and b in -200..200, bounds inclusive; for example L=101
            // or a=-200.5 throws.
            require(l in 0.0..100.0 && a in -200.0..200.0 && b in -200.0..200.0) {
                "Invalid Haocai Lab at CSV row ${index + 2}: L=$l a=$a b=$b"
            }
            ColorCard(
                "builtin-haocai-$sourceId",
                colorCode,
                "标准色",
                "好彩标准色卡参考数据包",
                LabColor(l, a, b),
                "源表未提供光源、观察者和仪器条件，仅用于近色型号检索；生产前请用本厂实物复测。源数据ID $sourceId",
                "示例工厂配方色卡",
                normalizeHex(value(row, headers, "hex")),
                isReferenceData = true
            )
        }
    }

    /**
     * existingNames is keyed by the space-free code, such as "RAL1000" for "RAL 1000". The card
     * name prefers that entry's name, then the German name, then the English name.
     */
    fun parseRalK7(text: String, existingNames: Map<String, ColorCard> = emptyMap()): List<ColorCard> {
        val rows = rows(text)
        require(rows.isNotEmpty()) { "RAL K7 CSV is empty" }
        val headers = index(rows.first())
        val seen = HashSet<String>()
        return rows.drop(1).mapIndexedNotNull { index, row ->
            if (row.all(String::isBlank)) return@mapIndexedNotNull null
            // Uppercasing before the regex lets "ral 1000" pass; the duplicate set then sees "RAL
            // 1000" and "ral 1000" as the same code.
            val code = value(row, headers, "code").trim().uppercase()
            require(code.matches(Regex("RAL\\s+\\d{4}"))) { "Invalid RAL code at CSV row ${index + 2}: $code" }
            require(seen.add(code)) { "Duplicate RAL code: $code" }
            val stored = code.replace(" ", "")
            val english = value(row, headers, "englishname").trim()
            val german = value(row, headers, "germanname").trim()
            val l = number(row, headers, "l")
            val a = number(row, headers, "a")
            val b = number(row, headers, "b")
            val hex = normalizeHex(value(row, headers, "hex"))
            // Only these two codes get the note saying their values were converted from sRGB/HEX.
            val approximate = code == "RAL 2017" || code == "RAL 6039"
            ColorCard(
                "builtin-ral-${code.substringAfter(' ')}",
                stored,
                existingNames[stored]?.name.orEmpty().ifBlank { german.ifBlank { english } },
                "RAL K7 内置参考数据包",
                LabColor(l, a, b),
                if (approximate) "公开参考值；该色号由官方 sRGB/HEX 近似换算，适合检索与屏幕预览。" else "公开参考值；D65/10° 光泽样本条件，适合色号检索与近似匹配。",
                "RAL CLASSIC / K7",
                hex,
                english,
                isReferenceData = true
            )
        }
    }

    /**
     * The code column must end with a space and the expected suffix, in any case; "185 c" becomes
     * "PANTONE 185 C". Ids use the row position rather than the code, so reordering rows changes
     * them.
     */
    fun parsePantone(text: String, expectedSuffix: String): List<ColorCard> {
        require(expectedSuffix == "C" || expectedSuffix == "U")
        val rows = rows(text)
        require(rows.isNotEmpty()) { "Pantone CSV is empty" }
        val headers = index(rows.first())
        val seen = HashSet<String>()
        return rows.drop(1).mapIndexedNotNull { index, row ->
            if (row.all(String::isBlank)) return@mapIndexedNotNull null
            val sourceCode = value(row, headers, "code").trim()
            require(sourceCode.uppercase().endsWith(" $expectedSuffix")) { "Pantone row ${index + 2} is not a $expectedSuffix color: $sourceCode" }
            val name = "PANTONE ${sourceCode.uppercase()}"
            require(seen.add(name)) { "Duplicate Pantone code: $name" }
            val measurement = value(row, headers, "measurementcondition").trim()
            val note = value(row, headers, "note").trim()
            // The note joins the measurement, the row note and a fixed caveat with "；" and drops
            // blank parts. The measurement part is never blank because of its prefix.
            ColorCard(
                "builtin-pantone-${expectedSuffix.lowercase()}-${index + 1}",
                name,
                value(row, headers, "name").trim().ifBlank { sourceCode },
                "Pantone Connect 内置参考数据包",
                LabColor(number(row, headers, "l"), number(row, headers, "a"), number(row, headers, "b")),
                listOf("测量条件：$measurement", note, "与 SCI/D65/10° 仪器读数直接比较时仅作近似参考。").filter { it.isNotBlank() }.joinToString("；"),
                if (expectedSuffix == "C") "Pantone Solid Coated" else "Pantone Solid Uncoated",
                normalizeHex(value(row, headers, "hex")),
                value(row, headers, "englishname").trim(),
                isReferenceData = true
            )
        }
    }

    /**
     * Blank lines are removed here, before numbering, so they do not shift the row numbers in
     * error messages.
     */
    private fun rows(text: String): List<List<String>> = BufferedReader(StringReader(text)).useLines { lines ->
        lines.filter(String::isNotBlank).map(::parseCsvRow).toList()
    }

    /**
     * Splits on commas outside quotes, and quote characters themselves are not kept. For example,
     * a,"b,""c""",d gives a | b,"c" | d. An empty line gives one empty field.
     */
    internal fun parseCsvRow(line: String): List<String> {
        val output = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < line.length) {
            val character = line[index]
            when {
                // Inside a quoted field a doubled quote appends one literal quote and skips the
                // second quote.
                character == '"' && quoted && index + 1 < line.length && line[index + 1] == '"' -> {
                    field.append('"')
                    index += 1
                }
                character == '"' -> quoted = !quoted
                character == ',' && !quoted -> {
                    output += field.toString()
                    field.setLength(0)
                }
                else -> field.append(character)
            }
            index += 1
        }
        // The last field is always added, so n unquoted commas yield n + 1 fields, including a
        // trailing empty one.
        output += field.toString()
        return output
    }

    /**
     * Header keys are trimmed, stripped of a leading byte-order mark and lowercased. If two
     * headers normalize the same, toMap keeps the later column.
     */
    private fun index(header: List<String>) = header.mapIndexed { column, name ->
        name.trim().removePrefix("\uFEFF").lowercase() to column
    }.toMap()

    /**
     * An unknown column name throws, while a row shorter than the header yields "" for that
     * column.
     */
    private fun value(row: List<String>, header: Map<String, Int>, name: String): String =
        header[name]?.let { row.getOrElse(it) { "" } }
            ?: throw IllegalArgumentException("Missing CSV column: $name")

    /**
     * Blank or non-numeric text throws IllegalStateException through checkNotNull, unlike the
     * IllegalArgumentException from require elsewhere.
     */
    private fun number(row: List<String>, header: Map<String, Int>, name: String): Double =
        checkNotNull(value(row, header, name).trim().toDoubleOrNull()) { "Invalid number in column $name: ${value(row, header, name)}" }

    /**
     * Accepts a hex value with or without '#' and in any case, so "ff8800" gives "#FF8800".
     * Anything that is not exactly six hex digits gives null instead of throwing.
     */
    private fun normalizeHex(raw: String): String? = raw.trim()
        .removePrefix("#")
        .uppercase()
        .takeIf { Regex("[0-9A-F]{6}").matches(it) }
        ?.let { "#$it" }
}
