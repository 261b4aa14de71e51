/*
 * Holds one member's identity, role, owner and enabled flags, and created and updated times in
 * milliseconds.
 */
package com.obnevik.colormatch

data class CloudMember(
    val id: String,
    val username: String,
    val phone: String,
    val displayName: String,
    val role: String,
    val isOwner: Boolean,
    val enabled: Boolean,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
