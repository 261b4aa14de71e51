package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

/**
 * Show listener for the pigment reclassify dialog. When the dialog appears, it forwards the
 * dialog's fields and the DialogInterface to pigmentReclassifyDialogShown.
 */
class MainActivityPigmentReclassifyShowListener(
    private val dialog: AlertDialog,
    private val nameInput: EditText,
    private val gradientInput: EditText,
    private val familyInput: EditText,
    private val manufacturerInput: EditText,
    private val colorCodeInput: EditText,
    private val finishInput: EditText,
    private val activity: MainActivity,
    private val codeInput: EditText,
    private val batchInput: EditText,
    private val qualityInput: EditText,
    private val priceInput: EditText,
    private val receivedInput: EditText,
    private val expiryInput: EditText,
    private val gradientSpinner: Spinner,
    private val noteInput: EditText,
) : DialogInterface.OnShowListener {
    /**
     * The gradient preset is a Spinner here, unlike the EditText fields around it, so
     * pigmentReclassifyDialogShown expects a Spinner in that position.
     */
    override fun onShow(dialogInterface: DialogInterface) = MainActivity.pigmentReclassifyDialogShown(dialog, nameInput, gradientInput, familyInput, manufacturerInput, colorCodeInput, finishInput, activity, codeInput, batchInput, qualityInput, priceInput, receivedInput, expiryInput, gradientSpinner, noteInput, dialogInterface)
}
