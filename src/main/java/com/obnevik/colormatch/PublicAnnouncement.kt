package com.obnevik.colormatch

/**
 * Title and body are already sanitized and cut to 80 and 1,000 characters.
 */
data class PublicAnnouncement(
    val enabled: Boolean,
    val title: String,
    val body: String,
)
