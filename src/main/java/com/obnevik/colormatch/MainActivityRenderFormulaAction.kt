/*
 * Packages the formula results refresh as a no-argument function. It holds the status spinner,
 * formula index, query input, count text, result panel and activity, and passes them unchanged to
 * MainActivity.renderFormulaRefreshResults each time it is invoked.
 */
package com.obnevik.colormatch

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

internal class MainActivityRenderFormulaAction(
    private val statusSpinner: Spinner,
    private val formulaSearchIndex: FormulaSearchIndex,
    private val queryInput: EditText,
    private val countText: TextView,
    private val resultPanel: LinearLayout,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() =
        MainActivity.renderFormulaRefreshResults(
            statusSpinner = statusSpinner,
            formulaSearchIndex = formulaSearchIndex,
            queryInput = queryInput,
            countText = countText,
            resultPanel = resultPanel,
            activity = activity,
        )
}
