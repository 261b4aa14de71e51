/*
 * Orders pigment profiles by a base comparator, then by ascending code when the base considers
 * them equal.
 */
package com.obnevik.colormatch

internal class PigmentCodeComparator(
    private val base: Comparator<PigmentProfile>
) : Comparator<PigmentProfile> {
    override fun compare(a: PigmentProfile, b: PigmentProfile): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        return compareValues(a.code, b.code)
    }
}
