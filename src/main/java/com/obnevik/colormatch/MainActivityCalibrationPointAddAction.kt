package com.obnevik.colormatch

import android.widget.EditText

/**
 * Action carrying the pigment together with the concentration input, the L*, a* and b* inputs,
 * the base powder, batch, bake temperature, bake time, film and note fields. All are forwarded to
 * addCalibrationPointFromForm.
 */
class MainActivityCalibrationPointAddAction(
    private val activity: MainActivity,
    private val concentrationInput: EditText,
    private val lInput: EditText,
    private val aInput: EditText,
    private val bInput: EditText,
    private val basePowderInput: EditText,
    private val batchInput: EditText,
    private val bakeTempInput: EditText,
    private val bakeMinutesInput: EditText,
    private val filmInput: EditText,
    private val pigment: PigmentProfile,
    private val noteInput: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.addCalibrationPointFromForm(activity, concentrationInput, lInput, aInput, bInput, basePowderInput, batchInput, bakeTempInput, bakeMinutesInput, filmInput, pigment, noteInput)
}
