package com.obnevik.colormatch

import android.widget.EditText
import android.widget.TextView

/**
 * Action that keeps the old profile with its Kubelka, scattering and weight inputs for
 * lambdaBody72.
 */
class MainActivityLambda72(
    private val `this$0`: MainActivity,
    private val `$familyTitle`: TextView,
    private val `$kubelkaInput`: EditText,
    private val `$scatteringInput`: EditText,
    private val `$weightInput`: EditText,
    private val `$oldProfile`: PigmentProfile,
) : () -> Unit {
    override fun invoke() = MainActivity.lambdaBody72(`this$0`, `$familyTitle`, `$kubelkaInput`, `$scatteringInput`, `$weightInput`, `$oldProfile`)
}
