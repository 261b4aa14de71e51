/*
 * Turns a public-content JSON object into a PublicAppContent, trimming, length-capping and
 * filtering every field so that only display-ready values survive. Banners and external links are
 * read from capped array slices, filtered by their enabled flag, validated, then sorted by
 * sortOrder and then id. URLs pass through safeHttpsUrl, and display strings pass through
 * sanitizePublicDisplayText. isPublicContentRefreshDue separately decides when a new fetch may be
 * attempted.
 */
package com.obnevik.colormatch

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URI

const val PUBLIC_CONTENT_MAX_BANNERS = 8
const val PUBLIC_CONTENT_MAX_LINKS = 12
const val PUBLIC_LINK_TITLE_MAX_LENGTH = 60
const val PUBLIC_CONTENT_MIN_REFRESH_INTERVAL_MS = 60_000L
const val PUBLIC_SUPPORT_HELP_TEXT_MAX_LENGTH = 600
private const val MAX_URL_LENGTH = 2048
/**
 * Sentinel for "never attempted", which makes a refresh due at once.
 */
private const val NO_REFRESH_ATTEMPT = -1L

/**
 * Only these keys are copied out of featureFlags, and any other key is ignored.
 */
private val PUBLIC_FEATURE_FLAG_KEYS = setOf("announcement", "banners", "support", "externalLinks")

@Throws(IOException::class)
fun parsePublicAppContent(root: JSONObject): PublicAppContent {
    val version = root.optInt("schemaVersion", 1)
    // A missing schemaVersion counts as 1, and any other value makes require throw
    // IllegalArgumentException.
    require(version == 1) { "不支持的公开内容版本" }
    val announcementJson = root.optJSONObject("announcement") ?: JSONObject()
    val announcement = PublicAnnouncement(
        enabled = announcementJson.optBoolean("enabled", false),
        title = announcementJson.safeText("title", 80),
        body = announcementJson.safeText("body", 1_000),
    )
    // The cap of 8 applies before filtering, so disabled or non-object entries still use up slots.
    // With 10 entries, only the first 8 are considered.
    val banners = root.optJSONArray("banners").objects(PUBLIC_CONTENT_MAX_BANNERS)
        .filter { it.optBoolean("enabled", true) }
        .mapNotNull { banner ->
            val id = banner.safeIdentifier("id")
            val title = banner.safeText("title", 80)
            // A blank id here also covers ids rejected by safeIdentifier.
            if (id.isBlank() || title.isBlank()) return@mapNotNull null
            PublicBanner(
                id = id,
                title = title,
                subtitle = banner.safeText("subtitle", 240),
                actionLabel = banner.safeText("actionLabel", 30),
                actionUrl = safeHttpsUrl(banner.optString("actionUrl")),
                sortOrder = banner.optInt("sortOrder", 0).coerceIn(-10_000, 10_000),
            )
        }
        .sortedWith(compareBy<PublicBanner> { it.sortOrder }.thenBy { it.id })
    val supportJson = root.optJSONObject("support") ?: JSONObject()
    val support = PublicSupport(
        helpText = supportJson.safeText("helpText", PUBLIC_SUPPORT_HELP_TEXT_MAX_LENGTH),
        phone = supportJson.optString("phone").filter { it.isDigit() || it in "+-() " }.take(30),
        email = supportJson.optString("email").trim().take(120).let { email ->
            val valid = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)
            if (valid) email else ""
        },
        wechat = supportJson.safeText("wechat", 80),
        serviceHours = supportJson.safeText("serviceHours", 120),
    )
    val flags = root.optJSONObject("featureFlags") ?: JSONObject()
    // The map holds only flags present in the JSON. A value that can't be read as a boolean yields
    // true.
    val featureFlags = PUBLIC_FEATURE_FLAG_KEYS.filter { flags.has(it) }
        .associateWith { key -> flags.optBoolean(key, true) }
    val links = root.optJSONArray("externalLinks").objects(PUBLIC_CONTENT_MAX_LINKS)
        .filter { it.optBoolean("enabled", true) }
        .mapNotNull { link ->
            val id = link.safeIdentifier("id")
            val title = link.safeText("title", PUBLIC_LINK_TITLE_MAX_LENGTH)
            val url = safeHttpsUrl(link.optString("url"))
            // Unlike a banner's actionUrl, a link is dropped when its URL is rejected.
            if (id.isBlank() || title.isBlank() || url.isBlank()) return@mapNotNull null
            PublicExternalLink(id, title, url, link.optInt("sortOrder", 0).coerceIn(-10_000, 10_000))
        }
        .sortedWith(compareBy<PublicExternalLink> { it.sortOrder }.thenBy { it.id })
    // Negative contentVersion and updatedAt values are clamped to 0.
    return PublicAppContent(
        schemaVersion = version,
        contentVersion = root.optLong("contentVersion", 0).coerceAtLeast(0),
        updatedAtEpochMilliseconds = root.optLong("updatedAt", 0).coerceAtLeast(0),
        announcement = announcement,
        banners = banners,
        support = support,
        featureFlags = featureFlags,
        externalLinks = links,
    )
}

fun safeHttpsUrl(value: String): String {
    val raw = value.trim().take(MAX_URL_LENGTH).ifBlank { return "" }
    // Malformed syntax makes the URI constructor throw, which yields "".
    val uri = runCatching { URI(raw) }.getOrNull() ?: return ""
    val credentialsPresent = !uri.userInfo.isNullOrBlank()
    return raw.takeIf {
        uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && !credentialsPresent
    }.orEmpty()
}

private fun JSONObject.safeText(key: String, maximumLength: Int): String =
    sanitizePublicDisplayText(optString(key), maximumLength)

// Control characters other than tab, line feed and carriage return become spaces.
fun sanitizePublicDisplayText(value: String, maximumLength: Int): String =
    value
        .replace(Regex("[\u0000-\u0008\u000B\u000C\u000E-\u001F]"), " ")
        .trim()
        .take(maximumLength)

/**
 * Keeps at most 64 trimmed characters of ASCII letters, digits, "_" or "-". Anything else, such as
 * "promo 1", yields "".
 */
private fun JSONObject.safeIdentifier(key: String): String {
    val value = optString(key).trim().take(64)
    return value.takeIf { it.matches(Regex("[A-Za-z0-9_-]+")) }.orEmpty()
}

/**
 * A null array gives an empty list, and non-object entries are skipped.
 */
private fun JSONArray?.objects(limit: Int): List<JSONObject> =
    if (this == null) emptyList() else buildList {
        repeat(boundedPublicItemCount(length(), limit)) { index ->
            optJSONObject(index)?.let(::add)
        }
    }

/**
 * Negative inputs become 0. For example, a length of 20 with a maximum of 8 gives 8.
 */
internal fun boundedPublicItemCount(length: Int, maximum: Int): Int =
    length.coerceIn(0, maximum.coerceAtLeast(0))

/**
 * A refresh is due when none was tried, the clock moved backwards, or at least 60 s passed. With
 * lastAttemptAt 1_000, now 61_000 is due but 60_999 is not.
 */
internal fun isPublicContentRefreshDue(lastAttemptAt: Long, now: Long): Boolean =
    lastAttemptAt == NO_REFRESH_ATTEMPT ||
        now < lastAttemptAt ||
        now - lastAttemptAt >= PUBLIC_CONTENT_MIN_REFRESH_INTERVAL_MS
