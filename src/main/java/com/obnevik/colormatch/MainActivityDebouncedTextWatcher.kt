/*
 * Debounces text edits by sharing one Ref holder: each change cancels the runnable posted before
 * it and posts a new one. The action therefore runs once, delayMillis after the last edit, and
 * only while the field is still attached.
 */
package com.obnevik.colormatch

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

class MainActivityDebouncedTextWatcher(
    private val pending: Ref.ObjectRef<Runnable?>,
    private val field: EditText,
    private val action: () -> Unit,
    private val delayMillis: Long,
) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        pending.element?.let { field.removeCallbacks(it) }
        val runnable = Runnable {
            // A runnable that fires after the field has detached does nothing.
            if (field.isAttachedToWindow) {
                action()
            }
        }
        field.postDelayed(runnable, delayMillis)
        pending.element = runnable
    }

    override fun afterTextChanged(editable: Editable?) = Unit
}
