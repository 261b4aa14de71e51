package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

/**
 * Show listener for a paint entry dialog. When the dialog appears, it forwards the dialog's fields
 * and the DialogInterface to lambdaBody359.
 */
class MainActivityLambda359(
    private val `$dialog`: AlertDialog,
    private val `$paintInput`: EditText,
    private val `$gradientInput`: EditText,
    private val `$familyInput`: EditText,
    private val `$brandInput`: EditText,
    private val `$colorCodeInput`: EditText,
    private val `$finishInput`: EditText,
    private val `this$0`: MainActivity,
    private val `$codeInput`: EditText,
    private val `$lotInput`: EditText,
    private val `$qualityInput`: EditText,
    private val `$priceInput`: EditText,
    private val `$receivedInput`: EditText,
    private val `$expiryInput`: EditText,
    private val `$statusInput`: Spinner,
    private val `$noteInput`: EditText,
) : DialogInterface.OnShowListener {
    /**
     * Status is a Spinner here, unlike the EditText status fields captured elsewhere, so
     * lambdaBody359 expects a Spinner in that position.
     */
    override fun onShow(dialogInterface: DialogInterface) = MainActivity.lambdaBody359(`$dialog`, `$paintInput`, `$gradientInput`, `$familyInput`, `$brandInput`, `$colorCodeInput`, `$finishInput`, `this$0`, `$codeInput`, `$lotInput`, `$qualityInput`, `$priceInput`, `$receivedInput`, `$expiryInput`, `$statusInput`, `$noteInput`, dialogInterface)
}
