package com.obnevik.colormatch

/**
 * Whether the smart-mix screen may open; when not, message says why.
 */
data class SmartMixAccessDecision(
    val allowed: Boolean,
    val message: String,
)
