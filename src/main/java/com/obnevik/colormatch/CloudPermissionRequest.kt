/*
 * Holds one role-change request: the user's current and requested roles, a reason, a status, the
 * reviewer and review note, and created and updated times in milliseconds.
 */
package com.obnevik.colormatch

data class CloudPermissionRequest(
    val id: String,
    val userId: String,
    val displayName: String,
    val username: String,
    val phone: String,
    val currentRole: String,
    val requestedRole: String,
    val reason: String,
    val status: String,
    val reviewedBy: String,
    val reviewNote: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
