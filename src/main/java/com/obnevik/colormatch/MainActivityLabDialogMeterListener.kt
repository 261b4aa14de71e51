package com.obnevik.colormatch

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView

/**
 * Callback taking a LabColor. It passes the color, after the captured dialog and inputs, to
 * MainActivity.labDialogMeterReading.
 */
class MainActivityLabDialogMeterListener(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val lInput: EditText,
    private val aInput: EditText,
    private val bInput: EditText,
    private val status: TextView,
) : (LabColor) -> Unit {
    override fun invoke(color: LabColor) = MainActivity.labDialogMeterReading(activity, dialog, lInput, aInput, bInput, status, color)
}
