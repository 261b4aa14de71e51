/*
 * Checks parsePublicAppContent and isPublicContentRefreshDue against hand-built JSON and clock
 * values. It covers the banner cap and order, https-only links, which feature flags are kept,
 * refusal of another schema version, and when a refresh falls due.
 */
package com.obnevik.colormatch

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PublicContentRulesTest {
    @Test
    fun bannersAreCappedSortedAndLinksMustBeHttps() {
        val banners = JSONArray((1..10).map { JSONObject().put("id", "b$it").put("title", "横幅$it").put("sortOrder", -it) })
        val links = JSONArray()
            .put(JSONObject().put("id", "plain").put("title", "明文").put("url", "http://example.com"))
            .put(JSONObject().put("id", "safe").put("title", "说明").put("url", "https://example.com/help"))
        val content = parsePublicAppContent(
            JSONObject().put("banners", banners).put("externalLinks", links)
                .put("featureFlags", JSONObject().put("banners", false).put("other", true)),
        )
        // Ten banners go in and eight come out: b9 and b10 are dropped, then ascending sortOrder
        // puts b8 (-8) first and b1 (-1) last.
        assertEquals((8 downTo 1).map { "b$it" }, content.banners.map { it.id })
        assertEquals(listOf("safe"), content.externalLinks.map { it.id })
        // Only the banners flag is kept, and the other flag is dropped.
        assertEquals(mapOf("banners" to false), content.featureFlags)
    }

    @Test(expected = IllegalArgumentException::class)
    fun anotherSchemaVersionIsRefused() {
        parsePublicAppContent(JSONObject().put("schemaVersion", 2))
    }

    @Test
    fun refreshIsDueAfterTheIntervalOrWhenTheClockMovedBack() {
        // 60 999 − 1 000 = 59 999 ms have elapsed, which is not yet due.
        assertFalse(isPublicContentRefreshDue(1_000, 60_999))
        // 61 000 − 1 000 = 60 000 ms have elapsed, which is due.
        assertTrue(isPublicContentRefreshDue(1_000, 61_000))
        // A current time earlier than the last refresh also counts as due.
        assertTrue(isPublicContentRefreshDue(1_000, 500))
    }
}
