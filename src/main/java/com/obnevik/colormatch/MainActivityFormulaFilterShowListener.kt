/*
 * Defers formula-filter setup until its dialog is on screen, handing the dialog, its filter
 * fields, a reference title and two Ref holders to formulaFilterDialogShown.
 */
package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The metadata and kernel holders are kept by reference, so the handler sees whatever they contain
 * when the dialog appears, which may be null.
 */
class MainActivityFormulaFilterShowListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val codeFilter: EditText,
    private val nameFilter: EditText,
    private val factoryFilter: EditText,
    private val familyFilter: EditText,
    private val finishFilter: EditText,
    private val statusFilter: EditText,
    private val referenceTitle: TextView,
    private val metadata: Ref.ObjectRef<FactoryColorCodeMetadata?>,
    private val kernel: Ref.ObjectRef<HydroBaseKernel?>,
    private val ratioFilter: EditText,
) : DialogInterface.OnShowListener {
    /**
     * The dialog reaches the handler twice: once as the captured AlertDialog and once as the
     * DialogInterface that the show event delivers.
     */
    override fun onShow(dialogInterface: DialogInterface) = MainActivity.formulaFilterDialogShown(dialog, activity, codeFilter, nameFilter, factoryFilter, familyFilter, finishFilter, statusFilter, referenceTitle, metadata, kernel, ratioFilter, dialogInterface)
}
