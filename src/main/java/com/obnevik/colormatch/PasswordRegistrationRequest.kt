package com.obnevik.colormatch

/**
 * A checked registration start. When ok is false, errorMessage says why and the other fields
 * are empty.
 */
data class PasswordRegistrationRequest(
    val ok: Boolean,
    val errorMessage: String = "",
    val username: String = "",
    val displayName: String = "",
    val phone: String = "",
    val password: String = "",
    val inviteCode: String = "",
)
