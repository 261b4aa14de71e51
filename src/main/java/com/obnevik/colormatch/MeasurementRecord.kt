/*
 * Stores one measurement: measured Lab, matched color number, delta E, device, timestamp and
 * remark.
 */
package com.obnevik.colormatch

data class MeasurementRecord(
    val id: String,
    val measuredLab: LabColor,
    val matchedColorNo: String,
    val deltaE: Double,
    val deviceName: String,
    val createdAtMillis: Long,
    val remark: String
)
