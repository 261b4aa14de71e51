package com.obnevik.colormatch

/**
 * Internal, and equality compares code, name and specification.
 */
internal data class CanonicalMaterial(
    val code: String,
    val name: String,
    val specification: String
)
