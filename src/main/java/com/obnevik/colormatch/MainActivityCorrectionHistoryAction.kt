package com.obnevik.colormatch

import android.widget.EditText
import android.widget.TextView

/**
 * No-argument action that hands the captured title and three filter fields to
 * MainActivity.correctionHistoryRefresh.
 */
class MainActivityCorrectionHistoryAction(
    private val activity: MainActivity,
    private val title: TextView,
    private val sampleFilter: EditText,
    private val formulaFilter: EditText,
    private val baseFilter: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.correctionHistoryRefresh(activity, title, sampleFilter, formulaFilter, baseFilter)
}
