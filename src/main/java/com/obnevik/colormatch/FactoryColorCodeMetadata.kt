package com.obnevik.colormatch

/**
 * What the factory library holds for a colour code: the id, code, name, Lab and note of its
 * factory colour card. The factory colour code screen edits the note; the formula filter shows it.
 */
data class FactoryColorCodeMetadata(
    val id: String,
    val colorNo: String,
    val name: String,
    val lab: LabColor,
    val note: String,
)
