/*
 * Holds one color entry with its Lab value and optional hex, collection and English name.
 */
package com.obnevik.colormatch

data class ColorCard(
    val id: String,
    val colorNo: String,
    val name: String,
    val source: String,
    val lab: LabColor,
    val note: String,
    val collection: String = "工厂色库",
    val hexColor: String? = null,
    val englishName: String = "",
    val isReferenceData: Boolean = false
)
