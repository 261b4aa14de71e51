package com.obnevik.colormatch

import android.widget.EditText

/**
 * No-argument action that passes the captured name, factory, lot, color and date-range filters to
 * MainActivity.lambdaBody169.
 */
class MainActivityLambda169(
    private val `this$0`: MainActivity,
    private val `$nameFilter`: EditText,
    private val `$factoryFilter`: EditText,
    private val `$lotFilter`: EditText,
    private val `$colorFilter`: EditText,
    private val `$dateFromFilter`: EditText,
    private val `$dateToFilter`: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.lambdaBody169(`this$0`, `$nameFilter`, `$factoryFilter`, `$lotFilter`, `$colorFilter`, `$dateFromFilter`, `$dateToFilter`)
}
