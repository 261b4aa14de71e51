/*
 * Defers building a correction record until a caller asks for one. The supplier holds the form's
 * views rather than their text, so each invoke works from the views as they are at that moment,
 * and two calls may give different records.
 */
package com.obnevik.colormatch

import android.widget.EditText

/**
 * Supplier of a FormulaCorrectionRecord. Each call passes the captured draft and the input fields
 * to MainActivity.correctionRecordFromForm and returns its result.
 */
class MainActivityCorrectionRecordSupplier(
    private val sampleInput: EditText,
    private val draft: FormulaCorrectionRecord,
    private val baseFormulaInput: EditText,
    private val baseSystemInput: EditText,
    private val roundInput: EditText,
    private val activity: MainActivity,
    private val afterLInput: EditText,
    private val afterAInput: EditText,
    private val afterBInput: EditText,
    private val pigmentCodeInput: EditText,
    private val gramsInput: EditText,
    private val batchInput: EditText,
    private val outcomeInput: EditText,
    private val summaryInput: EditText,
    private val deviceInput: EditText,
    private val operatorNoteInput: EditText,
) : () -> FormulaCorrectionRecord {
    /**
     * Argument order must match correctionRecordFromForm's parameter list. Fourteen of the
     * arguments are EditText, so swapping two of them still compiles.
     */
    override fun invoke(): FormulaCorrectionRecord = MainActivity.correctionRecordFromForm(sampleInput, draft, baseFormulaInput, baseSystemInput, roundInput, activity, afterLInput, afterAInput, afterBInput, pigmentCodeInput, gramsInput, batchInput, outcomeInput, summaryInput, deviceInput, operatorNoteInput)
}
