package com.obnevik.colormatch

/**
 * File-private, and equality compares code, name and specification.
 */
private data class CanonicalMaterial(
    val code: String,
    val name: String,
    val specification: String
)
