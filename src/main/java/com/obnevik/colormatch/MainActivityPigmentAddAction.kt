package com.obnevik.colormatch

import android.widget.EditText
import android.widget.Spinner

/**
 * No-argument action capturing a full pigment form. Each family list travels with its spinner. The
 * secondary and tertiary lists allow null entries, but the family list does not.
 */
class MainActivityPigmentAddAction(
    private val activity: MainActivity,
    private val nameInput: EditText,
    private val gradientInput: EditText,
    private val familyInput: EditText,
    private val manufacturerInput: EditText,
    private val colorCodeInput: EditText,
    private val finishInput: EditText,
    private val codeInput: EditText,
    private val batchInput: EditText,
    private val qualityInput: EditText,
    private val priceInput: EditText,
    private val receivedInput: EditText,
    private val expiryInput: EditText,
    private val statusInput: EditText,
    private val families: List<PigmentFamily>,
    private val familySpinner: Spinner,
    private val verificationInput: EditText,
    private val secondaryFamilies: List<PigmentFamily?>,
    private val gradientSpinner: Spinner,
    private val tertiaryFamilies: List<PigmentFamily?>,
    private val noteInput: EditText,
    private val coeffInput: EditText,
) : () -> Unit {
    /**
     * Argument order must match addPigmentFromForm's parameter list. Most arguments are EditText, so
     * a swap still compiles.
     */
    override fun invoke() = MainActivity.addPigmentFromForm(activity, nameInput, gradientInput, familyInput, manufacturerInput, colorCodeInput, finishInput, codeInput, batchInput, qualityInput, priceInput, receivedInput, expiryInput, statusInput, families, familySpinner, verificationInput, secondaryFamilies, gradientSpinner, tertiaryFamilies, noteInput, coeffInput)
}
