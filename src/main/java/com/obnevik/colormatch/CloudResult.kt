/*
 * Holds only a success flag and a message, with no other data.
 */
package com.obnevik.colormatch

data class CloudResult(
    val ok: Boolean,
    val message: String
)
