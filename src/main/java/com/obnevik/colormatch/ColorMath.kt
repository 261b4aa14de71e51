/*
 * Converts between hex sRGB strings and Lab colors and derives display helpers from hex. hexToLab
 * linearizes each channel, maps it to XYZ scaled by the reference white, then applies the Lab
 * cube-root curve; labToHex runs the same steps backwards. Every public method that takes hex
 * parses it through parseHexRgb, which accepts 3, 6 or 8 digits with an optional leading #.
 */
package com.obnevik.colormatch

import kotlin.math.cbrt
import kotlin.math.pow
import kotlin.math.roundToInt

object ColorMath {
    fun hexToLab(hex: String): LabColor {
        val rgb = parseHexRgb(hex)
        val rLinear = pivotRgb(rgb.red / 255.0)
        val gLinear = pivotRgb(rgb.green / 255.0)
        val bLinear = pivotRgb(rgb.blue / 255.0)

        // Linear RGB to XYZ, each axis divided by its reference white component so that white maps
        // near 1.
        val x = (rLinear * 0.4124 + gLinear * 0.3576 + bLinear * 0.1805) / 0.95047
        val y = (rLinear * 0.2126 + gLinear * 0.7152 + bLinear * 0.0722) / 1.0
        val z = (rLinear * 0.0193 + gLinear * 0.1192 + bLinear * 0.9505) / 1.08883

        val fx = pivotXyz(x)
        val fy = pivotXyz(y)
        val fz = pivotXyz(z)

        // Components are rounded to one decimal place by round1.
        return LabColor(
            l = round1(116.0 * fy - 16.0),
            a = round1(500.0 * (fx - fy)),
            b = round1(200.0 * (fy - fz)),
        )
    }

    fun readableTextColor(hex: String): String {
        val rgb = parseHexRgb(hex)
        // Weighted brightness on the 0 to 255 scale; pure white scores 255 and gets the dark text
        // color, pure black scores 0 and gets white.
        val luminance = 0.299 * rgb.red + 0.587 * rgb.green + 0.114 * rgb.blue
        return if (luminance > 145.0) "#101828" else "#FFFFFF"
    }

    fun rgbText(hex: String): String {
        val rgb = parseHexRgb(hex)
        return "RGB(${rgb.red}, ${rgb.green}, ${rgb.blue})"
    }

    fun labToHex(lab: LabColor): String {
        val fy = (lab.l + 16.0) / 116.0
        val fx = fy + lab.a / 500.0
        val fz = fy - lab.b / 200.0

        val x = inversePivotXyz(fx) * 0.95047
        val y = inversePivotXyz(fy) * 1.0
        val z = inversePivotXyz(fz) * 1.08883

        val rLinear = 3.2406 * x - 1.5372 * y - 0.4986 * z
        val gLinear = -0.9689 * x + 1.8758 * y + 0.0415 * z
        val bLinear = 0.0557 * x - 0.204 * y + 1.057 * z

        // Lab values outside the sRGB gamut can give channels below 0 or above 1, so each is
        // clamped before scaling to 0 to 255.
        val red = (clamp01(pivotLinearRgb(rLinear)) * 255.0).roundToInt()
        val green = (clamp01(pivotLinearRgb(gLinear)) * 255.0).roundToInt()
        val blue = (clamp01(pivotLinearRgb(bLinear)) * 255.0).roundToInt()
        return String.format("#%02X%02X%02X", red, green, blue)
    }

    private fun pivotRgb(value: Double): Double {
        return if (value > 0.04045) ((value + 0.055) / 1.055).pow(2.4) else value / 12.92
    }

    private fun pivotXyz(value: Double): Double {
        return if (value > 0.008856) cbrt(value) else 7.787 * value + 16.0 / 116.0
    }

    private fun inversePivotXyz(value: Double): Double {
        val cube = value.pow(3.0)
        return if (cube > 0.008856) cube else (value - 16.0 / 116.0) / 7.787
    }

    private fun pivotLinearRgb(value: Double): Double {
        return if (value > 0.0031308) 1.055 * value.pow(1.0 / 2.4) - 0.055 else 12.92 * value
    }

    private fun clamp01(value: Double): Double = value.coerceAtLeast(0.0).coerceAtMost(1.0)

    private fun round1(value: Double): Double {
        // For example 12.345 becomes 123.45, rounds to 123, and returns 12.3.
        return (value * 10.0).roundToInt() / 10.0
    }

    private fun parseHexRgb(hex: String): Rgb {
        val clean = hex.trim().removePrefix("#").let { value ->
            when (value.length) {
                // Short form doubles each digit, so "abc" becomes "aabbcc".
                3 -> value.map { "$it$it" }.joinToString("")
                6 -> value
                // Eight digits keep only the last six; the leading two are dropped.
                8 -> value.takeLast(6)
                else -> throw IllegalArgumentException("Unsupported HEX color: $hex")
            }
        }
        // Non-hex characters make this null and raise IllegalArgumentException.
        val value = clean.toIntOrNull(16) ?: throw IllegalArgumentException("Invalid HEX color: $hex")
        return Rgb(
            red = (value shr 16) and 0xFF,
            green = (value shr 8) and 0xFF,
            blue = value and 0xFF,
        )
    }

    private data class Rgb(val red: Int, val green: Int, val blue: Int)
}
