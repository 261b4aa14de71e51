package com.obnevik.colormatch

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Action holding Ref.ObjectRef holders for metadata and formula. saveFactoryColorCode reads
 * whatever they contain when it runs, which may be null.
 */
class MainActivityFactoryColorCodeSaveAction(
    private val activity: MainActivity,
    private val metadata: Ref.ObjectRef<FactoryColorCodeMetadata?>,
    private val kernelInput: EditText,
    private val noteInput: EditText,
    private val summary: TextView,
    private val formula: Ref.ObjectRef<FactoryColorFormula?>,
    private val ratioInput: EditText,
    private val versions: LinearLayout,
) : () -> Unit {
    override fun invoke() = MainActivity.saveFactoryColorCode(activity, metadata, kernelInput, noteInput, summary, formula, ratioInput, versions)
}
