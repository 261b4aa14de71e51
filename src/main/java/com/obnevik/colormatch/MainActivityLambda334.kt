package com.obnevik.colormatch

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Action holding Ref.ObjectRef holders for metadata and formula. lambdaBody334 reads whatever they
 * contain when it runs, which may be null.
 */
class MainActivityLambda334(
    private val `this$0`: MainActivity,
    private val `$metadata`: Ref.ObjectRef<FactoryColorCodeMetadata?>,
    private val `$kernelInput`: EditText,
    private val `$beforeText`: EditText,
    private val `$finishTitle`: TextView,
    private val `$formula`: Ref.ObjectRef<FactoryColorFormula?>,
    private val `$afterText`: EditText,
    private val `$actions`: LinearLayout,
) : () -> Unit {
    override fun invoke() = MainActivity.lambdaBody334(`this$0`, `$metadata`, `$kernelInput`, `$beforeText`, `$finishTitle`, `$formula`, `$afterText`, `$actions`)
}
