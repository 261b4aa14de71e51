/*
 * Loads the built-in reference colors lazily from one CSV asset and caches the parsed list. The
 * cache uses double-checked locking on a @Volatile field. The first caller parses the asset under
 * the lock, checks the total and per-collection counts, and only then publishes the list. Later
 * calls read the cache without locking. If parsing or a check throws, the cache stays null and the
 * next call tries again.
 */
package com.obnevik.colormatch

import android.content.Context

/** Loads the 7,130-color built-in snapshot from the six supported reference brands. */
object ExpandedColorBooks {
    private const val ASSET = "colorbooks/six-reference-colorbooks-lab-7130.csv"
    /**
     * The six constants sum to TOTAL_COUNT. Map equality against the grouped counts ignores
     * insertion order.
     */
    internal val expectedCollectionCounts = linkedMapOf(
        "瑞士NCS色卡" to NCS_COUNT,
        "多乐士CP4调色系统" to DULUX_CP4_COUNT,
        "立邦1988色卡" to NIPPON_1988_COUNT,
        "CBCC" to CBCC_COUNT,
        "红狮色卡" to RED_LION_COUNT,
        "祁色 GSB05-1426-2001" to QISE_COUNT,
    )

    const val NCS_COUNT = 1947
    const val DULUX_CP4_COUNT = 2002
    const val NIPPON_1988_COUNT = 1975
    const val CBCC_COUNT = 1020
    const val RED_LION_COUNT = 104
    const val QISE_COUNT = 82
    const val TOTAL_COUNT = 7130

    @Volatile
    private var cache: List<ColorCard>? = null

    fun all(context: Context): List<ColorCard> =
        cache ?: synchronized(this) {
            // This second null check inside the lock stops threads that waited there from parsing
            // the asset again.
            cache ?: context.assets.open(ASSET).bufferedReader().use { reader ->
                ExpandedColorBookParser.parse(reader.readText())
            }.also {
                require(it.size == TOTAL_COUNT) {
                    "Six-reference color asset is incomplete: ${it.size}/$TOTAL_COUNT"
                }
                val counts = it.groupingBy(ColorCard::collection).eachCount()
                require(counts == expectedCollectionCounts) {
                    "Six-reference collection counts do not match: $counts"
                }
                // Published only after both count checks pass.
                cache = it
            }
        }
}
