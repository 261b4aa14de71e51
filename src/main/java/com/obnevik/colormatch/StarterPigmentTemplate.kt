/*
 * Holds a starter pigment's name, family and purpose as plain immutable strings.
 */
package com.obnevik.colormatch

data class StarterPigmentTemplate(
    val name: String,
    val family: String,
    val purpose: String
)
