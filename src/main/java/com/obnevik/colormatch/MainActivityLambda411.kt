package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText

/**
 * Show listener holding a FormulaOcrDraft, a Uri and the dialog's inputs, including the
 * follow-sales-order CheckBox. All of them go to lambdaBody411 when the dialog is shown.
 */
class MainActivityLambda411(
    private val `$dialog`: AlertDialog,
    private val `$jobInput`: EditText,
    private val `$salesOrderInput`: EditText,
    private val `$followSalesOrderInput`: CheckBox,
    private val `this$0`: MainActivity,
    private val `$protoformula`: FormulaOcrDraft,
    private val `$factoryInput`: EditText,
    private val `$codeInput`: EditText,
    private val `$nameInput`: EditText,
    private val `$finishInput`: EditText,
    private val `$widthInput`: EditText,
    private val `$outputInput`: EditText,
    private val `$gradientInput`: EditText,
    private val `$recipeDateInput`: EditText,
    private val `$recipeInput`: EditText,
    private val `$adjustedRecipeFamilies`: List<PigmentFamily>,
    private val `$uri`: Uri,
) : DialogInterface.OnShowListener {
    /**
     * The captured dialog is passed first and the DialogInterface last, so both references reach
     * the body.
     */
    override fun onShow(dialogInterface: DialogInterface) = MainActivity.lambdaBody411(`$dialog`, `$jobInput`, `$salesOrderInput`, `$followSalesOrderInput`, `this$0`, `$protoformula`, `$factoryInput`, `$codeInput`, `$nameInput`, `$finishInput`, `$widthInput`, `$outputInput`, `$gradientInput`, `$recipeDateInput`, `$recipeInput`, `$adjustedRecipeFamilies`, `$uri`, dialogInterface)
}
