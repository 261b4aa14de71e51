package com.obnevik.colormatch

/**
 * Parsed public app content. featureFlags holds only the known flags present in the source.
 */
data class PublicAppContent(
    val schemaVersion: Int,
    val contentVersion: Long,
    val updatedAtEpochMilliseconds: Long,
    val announcement: PublicAnnouncement,
    val banners: List<PublicBanner>,
    val support: PublicSupport,
    val featureFlags: Map<String, Boolean>,
    val externalLinks: List<PublicExternalLink>,
)
