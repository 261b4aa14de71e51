/*
 * Merges two color card lists into one list keyed by normalized code. Enterprise cards replace
 * bundled cards that share a code, and the result is sorted by code and then id.
 */
package com.obnevik.colormatch

import java.util.Locale

object FactoryColorCatalog {
    fun merge(
        bundled: List<ColorCard>,
        enterprise: List<ColorCard>,
    ): List<ColorCard> = buildMap {
        bundled.forEach { color ->
            normalizeFactoryColorCode(color.colorNo).takeIf { it.isNotBlank() }?.let { put(it, color) }
        }
        // Enterprise cards are put second, so they overwrite bundled entries with the same
        // normalized code. Cards whose code normalizes to blank are dropped.
        enterprise.forEach { color ->
            normalizeFactoryColorCode(color.colorNo).takeIf { it.isNotBlank() }?.let { put(it, color) }
        }
    }.values
        .sortedWith(compareBy<ColorCard> { normalizeFactoryColorCode(it.colorNo) }.thenBy { it.id })
}

/**
 * Trims, uppercases with the root locale and keeps only letters and digits, so " ab-12 " becomes
 * "AB12".
 */
fun normalizeFactoryColorCode(value: String): String =
    value.trim()
        .uppercase(Locale.ROOT)
        .filter { it.isLetterOrDigit() }
