/*
 * Defines measurement modes with storage keys and labels, and parses stored keys back into modes.
 */
package com.obnevik.colormatch

enum class MeasurementMode(
    val storageKey: String,
    val label: String
) {
    LAB_ONLY("lab_only", "Lab \u7ecf\u9a8c\u5b66\u4e60"),
    SPECTRAL_REFLECTANCE("spectral_reflectance", "\u5149\u8c31 K/S",);

    companion object {
        fun fromStorage(value: String?): MeasurementMode {
            // Matching ignores case; a null or unknown key falls back to LAB_ONLY.
            return entries.firstOrNull { it.storageKey.equals(value, ignoreCase = true) } ?: LAB_ONLY
        }
    }
}
