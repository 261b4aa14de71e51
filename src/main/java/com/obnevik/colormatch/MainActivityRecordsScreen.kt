/*
 * Shows the measurement-record tab: six filter fields, a filter button and a list column that is
 * found later by its tag. measurementRecordsFilter checks the date and ΔE fields, filters every
 * stored record and rebuilds the list. It runs once when the tab is built and again on each button
 * press.
 */
package com.obnevik.colormatch

import android.widget.EditText
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Lets measurementRecordsFilter find the list column inside content without the column being
 * captured.
 */
private const val RECORDS_LIST_TAG = "measurement-records-list"

/**
 * Measurement records, newest first, with filters on the remark (sample name), device, ΔE limit,
 * matched color number and a yyyy-MM-dd date range.
 */
internal fun MainActivity.showRecords() {
    content.addView(sectionTitle("测量记录"))
    val nameFilter = input("样品名/备注")
    val deviceFilter = input("设备")
    val deltaFilter = input("ΔE 上限", numeric = true)
    val colorFilter = input("匹配色号")
    val dateFromFilter = input("开始日期 yyyy-MM-dd")
    val dateToFilter = input("结束日期 yyyy-MM-dd")
    val filter = MainActivityMeasurementRecordsFilterAction(this, nameFilter, deviceFilter, deltaFilter, colorFilter, dateFromFilter, dateToFilter)
    listOf(nameFilter, deviceFilter, deltaFilter, colorFilter, dateFromFilter, dateToFilter).forEach(content::addView)
    content.addView(button("筛选", filter))
    content.addView(column().apply { tag = RECORDS_LIST_TAG })
    filter()
}

/**
 * Invalid date or ΔE text shows a message and returns before the list is cleared, so the previous
 * results stay on screen.
 */
internal fun MainActivity.Companion.measurementRecordsFilter(
    activity: MainActivity,
    name: EditText,
    device: EditText,
    maxDeltaE: EditText,
    color: EditText,
    dateFrom: EditText,
    dateTo: EditText,
) {
    val list = activity.content.findViewWithTag<LinearLayout>(RECORDS_LIST_TAG) ?: return
    // runCatching turns a parse failure in either date into a null days. dateTo gets one extra
    // day, so to is the start of the following day and every record on the end date passes the "<
    // to" test.
    val days = runCatching { dayStart(dateFrom, 0) to dayStart(dateTo, 1) }.getOrNull()
    val limitText = maxDeltaE.text.toString().trim()
    val limit = limitText.toDoubleOrNull()
    // A blank ΔE limit means no limit. Only text that is not a number is an error.
    if (days == null || (limitText.isNotEmpty() && limit == null)) {
        activity.showMessage("日期请按 yyyy-MM-dd 输入，ΔE 上限请输入数字。")
        return
    }
    val (from, to) = days
    val nameText = normalizeLibraryQuery(name.text.toString())
    val deviceText = normalizeLibraryQuery(device.text.toString())
    val colorText = normalizeLibraryQuery(color.text.toString())
    // Requests as many records as the count reports, so every stored record is filtered here. Both
    // sides of each text test go through normalizeLibraryQuery.
    val records = activity.repository.records(activity.repository.measurementRecordCount()).filter { record ->
        normalizeLibraryQuery(record.remark).contains(nameText) &&
            normalizeLibraryQuery(record.deviceName).contains(deviceText) &&
            normalizeLibraryQuery(record.matchedColorNo).contains(colorText) &&
            (limit == null || record.deltaE <= limit) &&
            (from == null || record.createdAtMillis >= from) &&
            (to == null || record.createdAtMillis < to)
    }
    list.removeAllViews()
    with(activity) {
        list.addView(label("共 ${records.size} 条测量记录", 13f))
        records.forEach { record ->
            list.addView(
                row(
                    swatch(ColorMath.labToHex(record.measuredLab)),
                    label(
                        "${record.matchedColorNo}  ΔE ${twoDecimals(record.deltaE)}  ${dateTimeText(record.createdAtMillis)}\n" +
                            "${labText(record.measuredLab)} · ${record.deviceName}${record.remark.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}",
                        13f,
                    ),
                ),
            )
        }
    }
}

/**
 * The start of the typed local day plus [addDays] days; null when blank. A text that is not
 * yyyy-MM-dd throws.
 */
private fun dayStart(field: EditText, addDays: Long): Long? {
    val text = field.text.toString().trim()
    if (text.isEmpty()) return null
    // Parsed as ISO yyyy-MM-dd. The start of the day is taken in the device's default time zone.
    return LocalDate.parse(text).plusDays(addDays).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

/**
 * Formats in the default time zone with a new formatter on each call. Locale.ROOT keeps the output
 * independent of the device language.
 */
internal fun dateTimeText(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(millis))
