/*
 * Holds the result of starting a password registration; challenge fields default to an empty
 * string or zero.
 */
package com.obnevik.colormatch

data class CloudPasswordRegistrationStartResult(
    val ok: Boolean,
    val message: String,
    val challengeId: String = "",
    val expiresIn: Int = 0,
    val debugCode: String = ""
)
