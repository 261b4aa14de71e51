/*
 * Loads four bundled colour-book CSV assets on first request, parses each with
 * BundledColorBookParser, checks the row count and caches the list for later calls. Each public
 * getter uses double-checked locking. An unlocked read of a volatile field returns the cached
 * list. Otherwise the getter takes a lock on this object, which all four books share, checks again
 * and loads. If a parsed size differs from its expected count, require throws
 * IllegalArgumentException and nothing is cached, so the next call reads and parses the asset
 * again.
 */
package com.obnevik.colormatch

import android.content.Context

object BundledColorBooks {
    /**
     * Expected card counts; each getter's require compares the parsed list size against its
     * constant before caching.
     */
    const val RAL_K7_COUNT = 216
    const val PANTONE_C_COUNT = 2369
    const val PANTONE_U_COUNT = 2369
    const val HAOCAI_STANDARD_COUNT = 5294

    private const val RAL_ASSET = "colorbooks/ral-k7-classic-lab-216.csv"
    private const val PANTONE_C_ASSET = "colorbooks/pantone-solid-coated-lab-2369.csv"
    private const val PANTONE_U_ASSET = "colorbooks/pantone-solid-uncoated-lab-2369.csv"
    private const val HAOCAI_STANDARD_ASSET = "colorbooks/haocai-standard-lab.csv"

    @Volatile
    private var ralCache: List<ColorCard>? = null

    @Volatile
    private var pantoneCCache: List<ColorCard>? = null

    @Volatile
    private var pantoneUCache: List<ColorCard>? = null

    @Volatile
    private var haocaiStandardCache: List<ColorCard>? = null

    fun haocaiStandard(context: Context): List<ColorCard> {
        // Fast path: once loaded, callers get the cached list without taking the lock.
        haocaiStandardCache?.let { return it }

        return synchronized(this) {
            // Check again inside the lock, so two threads that both missed the fast path do not
            // each read and parse the asset.
            haocaiStandardCache ?: run {
                // The whole asset is read into memory as UTF-8 text; use closes the reader even if
                // reading throws.
                val text = context.assets.open(HAOCAI_STANDARD_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
                val parsed = BundledColorBookParser.parseHaocaiStandard(text)
                require(parsed.size == HAOCAI_STANDARD_COUNT) {
                    "Haocai standard asset is incomplete: ${parsed.size}/$HAOCAI_STANDARD_COUNT"
                }
                // Assigned only after require passes, so a failed load leaves the cache null.
                haocaiStandardCache = parsed
                parsed
            }
        }
    }

    fun ralK7(context: Context): List<ColorCard> {
        ralCache?.let { return it }

        return synchronized(this) {
            ralCache ?: run {
                val text = context.assets.open(RAL_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
                // The parser receives the RalK7Colors entries keyed by colorNo; the map is built
                // only during the one successful load.
                val lookup = RalK7Colors.colors.associateBy { it.colorNo }
                val parsed = BundledColorBookParser.parseRalK7(text, lookup)
                require(parsed.size == RAL_K7_COUNT) {
                    "RAL K7 asset is incomplete: ${parsed.size}/$RAL_K7_COUNT"
                }
                ralCache = parsed
                parsed
            }
        }
    }

    fun pantoneC(context: Context): List<ColorCard> {
        pantoneCCache?.let { return it }

        return synchronized(this) {
            pantoneCCache ?: run {
                val parsed = loadPantone(context, PANTONE_C_ASSET, "C")
                require(parsed.size == PANTONE_C_COUNT) {
                    "Pantone Solid Coated asset is incomplete: ${parsed.size}/$PANTONE_C_COUNT"
                }
                pantoneCCache = parsed
                parsed
            }
        }
    }

    fun pantoneU(context: Context): List<ColorCard> {
        pantoneUCache?.let { return it }

        return synchronized(this) {
            pantoneUCache ?: run {
                val parsed = loadPantone(context, PANTONE_U_ASSET, "U")
                require(parsed.size == PANTONE_U_COUNT) {
                    "Pantone Solid Uncoated asset is incomplete: ${parsed.size}/$PANTONE_U_COUNT"
                }
                pantoneUCache = parsed
                parsed
            }
        }
    }

    /**
     * Shared by both Pantone getters, which pass "C" or "U" through to the parser; the count check
     * stays with the caller.
     */
    private fun loadPantone(context: Context, asset: String, suffix: String): List<ColorCard> {
        val text = context.assets.open(asset).bufferedReader(Charsets.UTF_8).use { it.readText() }
        return BundledColorBookParser.parsePantone(text, suffix)
    }
}
