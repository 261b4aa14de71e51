package com.obnevik.colormatch

import android.widget.EditText
import android.widget.TextView

/**
 * No-argument action that forwards the captured title, paint, gradient and name inputs to
 * MainActivity.lambdaBody219.
 */
class MainActivityLambda219(
    private val `this$0`: MainActivity,
    private val `$title`: TextView,
    private val `$paintInput`: EditText,
    private val `$gradientInput`: EditText,
    private val `$nameInput`: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.lambdaBody219(`this$0`, `$title`, `$paintInput`, `$gradientInput`, `$nameInput`)
}
