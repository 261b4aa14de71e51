/*
 * Wraps the home global search refresh as a no-argument function. It captures the input, the
 * results panel, both search indexes and the activity, so a debouncer can later call
 * MainActivity.homeGlobalSearchPanelRefresh with them.
 */
package com.obnevik.colormatch

import android.widget.EditText
import android.widget.LinearLayout

internal class MainActivityHomeGlobalSearchPanelAction(
    private val input: EditText,
    private val results: LinearLayout,
    private val colorSearchIndex: FactoryColorSearchIndex,
    private val formulaSearchIndex: FormulaSearchIndex,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() =
        MainActivity.homeGlobalSearchPanelRefresh(
            input = input,
            results = results,
            colorSearchIndex = colorSearchIndex,
            formulaSearchIndex = formulaSearchIndex,
            activity = activity,
        )
}
