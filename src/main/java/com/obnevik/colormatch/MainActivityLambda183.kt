package com.obnevik.colormatch

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener holding a dialog, its inputs and two Ref.ObjectRef holders. The holders are kept
 * by reference, so lambdaBody183 sees whatever they contain at click time.
 */
class MainActivityLambda183(
    private val `this$0`: MainActivity,
    private val `$dialog`: AlertDialog,
    private val `$quotePreviewButton`: Button,
    private val `$referenceNameInput`: EditText,
    private val `$factoryInput`: EditText,
    private val `$referenceImportProductCodepointerInput`: EditText,
    private val `$statusInput`: EditText,
    private val `$colorInput`: EditText,
    private val `$voucherInput`: EditText,
    private val `$referenceTitle`: TextView,
    private val `$quoteLookup`: Ref.ObjectRef<*>,
    private val `$paintLookup`: Ref.ObjectRef<*>,
    private val `$paintCodeInput`: EditText,
    private val `$signOutButton`: Button,
) : View.OnClickListener {
    /**
     * The clicked view is passed last, after all captured values.
     */
    override fun onClick(view: View) = MainActivity.lambdaBody183(`this$0`, `$dialog`, `$quotePreviewButton`, `$referenceNameInput`, `$factoryInput`, `$referenceImportProductCodepointerInput`, `$statusInput`, `$colorInput`, `$voucherInput`, `$referenceTitle`, `$quoteLookup`, `$paintLookup`, `$paintCodeInput`, `$signOutButton`, view)
}
