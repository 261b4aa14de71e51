package com.obnevik.colormatch

import android.widget.EditText
import android.widget.TextView

/**
 * No-argument action that hands the captured title and three filter fields to
 * MainActivity.lambdaBody168.
 */
class MainActivityLambda168(
    private val `this$0`: MainActivity,
    private val `$title`: TextView,
    private val `$nameFilter`: EditText,
    private val `$documentFilter`: EditText,
    private val `$referenceFilter`: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.lambdaBody168(`this$0`, `$title`, `$nameFilter`, `$documentFilter`, `$referenceFilter`)
}
