package com.obnevik.colormatch

import android.widget.EditText
import android.widget.TextView

/**
 * No-argument action that forwards the captured title, code, family and name filters to
 * MainActivity.pigmentListRefresh.
 */
class MainActivityPigmentListAction(
    private val activity: MainActivity,
    private val title: TextView,
    private val codeFilter: EditText,
    private val familyFilter: EditText,
    private val nameFilter: EditText,
) : () -> Unit {
    override fun invoke() = MainActivity.pigmentListRefresh(activity, title, codeFilter, familyFilter, nameFilter)
}
