package com.obnevik.colormatch

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView

/**
 * Callback taking a LabColor. It passes the color, after the captured dialog and inputs, to
 * MainActivity.lambdaBody409.
 */
class MainActivityLambda409(
    private val `this$0`: MainActivity,
    private val `$dialog`: AlertDialog,
    private val `$labInput`: EditText,
    private val `$qualityInput`: EditText,
    private val `$priceInput`: EditText,
    private val `$statusInput`: TextView,
) : (LabColor) -> Unit {
    override fun invoke(color: LabColor) = MainActivity.lambdaBody409(`this$0`, `$dialog`, `$labInput`, `$qualityInput`, `$priceInput`, `$statusInput`, color)
}
