/*
 * Normalizes library search text to lowercase letters and digits only, so "Cad-Red 2" becomes
 * "cadred2".
 */
package com.obnevik.colormatch

private val searchSeparators = Regex("[^\\p{L}\\p{N}]+")

internal fun normalizeLibraryQuery(value: String): String =
    value.trim().lowercase().replace(searchSeparators, "")
