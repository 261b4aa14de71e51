/*
 * Orders correction records newest first; b is compared before a to reverse createdAtMillis.
 */
package com.obnevik.colormatch

internal class CloudCorrectionCreatedDescendingComparator : Comparator<FormulaCorrectionRecord> {
    override fun compare(a: FormulaCorrectionRecord, b: FormulaCorrectionRecord): Int = compareValues(
        b.createdAtMillis,
        a.createdAtMillis
    )
}
