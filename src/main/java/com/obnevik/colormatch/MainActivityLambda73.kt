package com.obnevik.colormatch

import android.widget.EditText

/**
 * Action carrying the old profile together with the temperature input, three intercept inputs,
 * three slope inputs and the primary, secondary and tertiary fields. All are forwarded to
 * lambdaBody73.
 */
class MainActivityLambda73(
    private val `this$0`: MainActivity,
    private val `$temperatureInput`: EditText,
    private val `$intercept1Input`: EditText,
    private val `$intercept2Input`: EditText,
    private val `$intercept3Input`: EditText,
    private val `$slope1Input`: EditText,
    private val `$slope2Input`: EditText,
    private val `$slope3Input`: EditText,
    private val `$primaryInput`: EditText,
    private val `$secondaryInput`: EditText,
    private val `$oldProfile`: PigmentProfile,
    private val `$tertiaryInput`: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.lambdaBody73(`this$0`, `$temperatureInput`, `$intercept1Input`, `$intercept2Input`, `$intercept3Input`, `$slope1Input`, `$slope2Input`, `$slope3Input`, `$primaryInput`, `$secondaryInput`, `$oldProfile`, `$tertiaryInput`)
}
