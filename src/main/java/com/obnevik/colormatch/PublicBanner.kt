/*
 * A banner already validated and clamped by the public-content parser.
 */
package com.obnevik.colormatch

data class PublicBanner(
    val id: String,
    val title: String,
    val subtitle: String,
    val actionLabel: String,
    val actionUrl: String,
    val sortOrder: Int,
)
