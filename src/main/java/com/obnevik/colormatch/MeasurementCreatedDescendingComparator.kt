/*
 * Orders measurement records newest first by comparing b's createdAtMillis against a's.
 */
package com.obnevik.colormatch

internal class MeasurementCreatedDescendingComparator : Comparator<MeasurementRecord> {
    override fun compare(a: MeasurementRecord, b: MeasurementRecord): Int = compareValues(
        b.createdAtMillis,
        a.createdAtMillis
    )
}
