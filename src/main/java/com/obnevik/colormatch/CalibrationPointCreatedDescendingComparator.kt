/*
 * Wraps a base calibration-point order and breaks its ties by createdAtMillis, newest first.
 */
package com.obnevik.colormatch

internal class CalibrationPointCreatedDescendingComparator(
    private val base: Comparator<PigmentCalibrationPoint>
) : Comparator<PigmentCalibrationPoint> {
    override fun compare(a: PigmentCalibrationPoint, b: PigmentCalibrationPoint): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        // The arguments are swapped so that larger timestamps sort earlier.
        return compareValues(b.createdAtMillis, a.createdAtMillis)
    }
}
