/*
 * Wraps a member-list reply; items defaults to an empty list when only the flag and message are
 * given.
 */
package com.obnevik.colormatch

data class CloudMembersResult(
    val ok: Boolean,
    val message: String,
    val items: List<CloudMember> = emptyList()
)
