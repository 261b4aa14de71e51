package com.obnevik.colormatch

import android.widget.EditText

/**
 * No-argument action that passes the captured name, device, ΔE limit, color and date-range filters
 * to MainActivity.measurementRecordsFilter.
 */
class MainActivityMeasurementRecordsFilterAction(
    private val activity: MainActivity,
    private val nameFilter: EditText,
    private val deviceFilter: EditText,
    private val deltaFilter: EditText,
    private val colorFilter: EditText,
    private val dateFromFilter: EditText,
    private val dateToFilter: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.measurementRecordsFilter(activity, nameFilter, deviceFilter, deltaFilter, colorFilter, dateFromFilter, dateToFilter)
}
