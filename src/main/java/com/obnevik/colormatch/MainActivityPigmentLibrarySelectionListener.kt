/*
 * Selecting a pigment family picks that family's default gradient preset in the gradient spinner.
 */
package com.obnevik.colormatch

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class MainActivityPigmentLibrarySelectionListener(
    private val familyOptions: List<String>,
    private val gradientSpinner: Spinner,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Position 0 is skipped, leaving the gradient choice unchanged.
        if (position <= 0) {
            return
        }
        val gradient = SmartMixEngine.defaultGradientPreset(familyOptions[position])
        // The spinner row is the preset's index plus one, so preset index 2 selects row 3, and a
        // missing preset (-1) selects row 0.
        gradientSpinner.setSelection(
            PigmentGradientPreset.entries.indexOf(gradient) + 1,
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
