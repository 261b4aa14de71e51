package com.obnevik.colormatch

import android.widget.EditText
import android.widget.TextView

/**
 * Action that keeps the pigment with the level text and the L*, a* and b* inputs for
 * saveRepeatCalibrationPoint.
 */
class MainActivityRepeatPointSaveAction(
    private val activity: MainActivity,
    private val levelText: TextView,
    private val lInput: EditText,
    private val aInput: EditText,
    private val bInput: EditText,
    private val pigment: PigmentProfile,
) : () -> Unit {
    override fun invoke() = MainActivity.saveRepeatCalibrationPoint(activity, levelText, lInput, aInput, bInput, pigment)
}
