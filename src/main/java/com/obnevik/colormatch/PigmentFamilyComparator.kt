/*
 * Orders pigment profiles by ascending colorFamily through compareValues, with no further
 * tie-break.
 */
package com.obnevik.colormatch

internal class PigmentFamilyComparator : Comparator<PigmentProfile> {
    override fun compare(a: PigmentProfile, b: PigmentProfile): Int = compareValues(
        a.colorFamily,
        b.colorFamily
    )
}
