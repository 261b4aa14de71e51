/*
 * Refreshes the formula results on each status spinner selection, calling the same
 * MainActivity.renderFormulaRefreshResults that the formula action uses.
 */
package com.obnevik.colormatch

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

class MainActivityRenderFormulaSelectionListener(
    private val statusSpinner: Spinner,
    private val formulaSearchIndex: FormulaSearchIndex,
    private val queryInput: EditText,
    private val countText: TextView,
    private val resultPanel: LinearLayout,
    private val activity: MainActivity,
) : AdapterView.OnItemSelectedListener {
    /**
     * Every position, 0 included, triggers a refresh; position and id go unused because the
     * spinner itself is passed along.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        MainActivity.renderFormulaRefreshResults(
            statusSpinner = statusSpinner,
            formulaSearchIndex = formulaSearchIndex,
            queryInput = queryInput,
            countText = countText,
            resultPanel = resultPanel,
            activity = activity,
        )
    }

    /**
     * Losing the selection leaves the results as they were.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
