/*
 * Ties a FormulaOcrDraft and a Uri to the review dialog that shows it. Nothing happens when the
 * listener is built. Only when the dialog appears are the draft, the Uri, the pigment families and
 * every field of the dialog passed together to formulaOcrReviewDialogShown.
 */
package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText

/**
 * Show listener holding a FormulaOcrDraft, a Uri and the dialog's inputs, including the
 * rows-reviewed CheckBox. All of them go to formulaOcrReviewDialogShown when the dialog is shown.
 */
class MainActivityFormulaOcrReviewShowListener(
    private val dialog: AlertDialog,
    private val formulaNoInput: EditText,
    private val customerInput: EditText,
    private val reviewedCheck: CheckBox,
    private val activity: MainActivity,
    private val draft: FormulaOcrDraft,
    private val vendorInput: EditText,
    private val colorNoInput: EditText,
    private val nameInput: EditText,
    private val processInput: EditText,
    private val baseInput: EditText,
    private val quantityInput: EditText,
    private val versionInput: EditText,
    private val dateInput: EditText,
    private val rowsInput: EditText,
    private val families: List<PigmentFamily>,
    private val uri: Uri,
) : DialogInterface.OnShowListener {
    /**
     * Argument order must match formulaOcrReviewDialogShown's parameter list. Eleven arguments are
     * EditText, so two of them can be swapped without a compile error.
     */
    override fun onShow(dialogInterface: DialogInterface) = MainActivity.formulaOcrReviewDialogShown(dialog, formulaNoInput, customerInput, reviewedCheck, activity, draft, vendorInput, colorNoInput, nameInput, processInput, baseInput, quantityInput, versionInput, dateInput, rowsInput, families, uri, dialogInterface)
}
