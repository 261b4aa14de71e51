package com.obnevik.colormatch

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener holding a dialog, its inputs and two Ref.ObjectRef holders. The holders are kept
 * by reference, so formulaEditorClick sees whatever they contain at click time.
 */
class MainActivityFormulaEditorClickListener(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val previewButton: Button,
    private val nameInput: EditText,
    private val vendorInput: EditText,
    private val customerInput: EditText,
    private val statusInput: EditText,
    private val colorInput: EditText,
    private val versionInput: EditText,
    private val messageText: TextView,
    private val edited: Ref.ObjectRef<*>,
    private val pigments: Ref.ObjectRef<*>,
    private val ratioInput: EditText,
    private val cancelButton: Button,
) : View.OnClickListener {
    /**
     * The clicked view is passed last, after all captured values.
     */
    override fun onClick(view: View) = MainActivity.formulaEditorClick(activity, dialog, previewButton, nameInput, vendorInput, customerInput, statusInput, colorInput, versionInput, messageText, edited, pigments, ratioInput, cancelButton, view)
}
