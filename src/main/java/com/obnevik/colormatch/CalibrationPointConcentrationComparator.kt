/*
 * Orders calibration points by ascending concentrationPercent, with equal concentrations comparing
 * as zero.
 */
package com.obnevik.colormatch

internal class CalibrationPointConcentrationComparator : Comparator<PigmentCalibrationPoint> {
    override fun compare(a: PigmentCalibrationPoint, b: PigmentCalibrationPoint): Int = compareValues(
        a.concentrationPercent,
        b.concentrationPercent
    )
}
