/*
 * An external link whose id, title and https URL are all non-blank.
 */
package com.obnevik.colormatch

data class PublicExternalLink(
    val id: String,
    val title: String,
    val url: String,
    val sortOrder: Int,
)
