/*
 * Picks bitmap decode settings for formula OCR images. sampleSize doubles a power-of-two subsample
 * until each edge is at most 4,096 and the area is at most 5,000,000 pixels. For example,
 * 6000×4000 gives 4 (1500×1000). workingScale then upscales small images toward a 3,200-pixel long
 * edge.
 */
package com.obnevik.colormatch

import kotlin.math.max
import kotlin.math.sqrt

object FormulaOcrDecodePolicy {
    const val MAX_SOURCE_LONG_EDGE = 4_096
    const val MAX_DECODE_PIXELS = 5_000_000L
    const val TARGET_LONG_EDGE = 3_200
    const val MAX_UPSCALE = 2.5

    fun sampleSize(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return 1
        var sampleSize = 1
        while (width / sampleSize > MAX_SOURCE_LONG_EDGE ||
            height / sampleSize > MAX_SOURCE_LONG_EDGE ||
            (width / sampleSize).toLong() * (height / sampleSize).toLong() > MAX_DECODE_PIXELS
        ) {
            sampleSize *= 2
        }
        return sampleSize
    }

    fun workingScale(width: Int, height: Int): Double {
        if (width <= 0 || height <= 0) return 1.0
        val longEdge = max(width, height)
        if (longEdge >= TARGET_LONG_EDGE) return 1.0
        val edgeScale = TARGET_LONG_EDGE.toDouble() / longEdge
        val areaScale = sqrt(MAX_DECODE_PIXELS.toDouble() / (width.toLong() * height))
        // The smallest of the edge, upscale and area limits wins, never below 1. For 1000×800, the
        // edge scale is 3.2, the area scale is sqrt(5,000,000 / 800,000) = 2.5 and the cap is 2.5,
        // so the result is 2.5.
        return minOf(edgeScale, MAX_UPSCALE, areaScale).coerceAtLeast(1.0)
    }
}
