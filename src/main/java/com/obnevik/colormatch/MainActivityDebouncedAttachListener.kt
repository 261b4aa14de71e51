/*
 * Cancels the pending debounced runnable when the field detaches, using the Ref holder it shares
 * with the text watcher.
 */
package com.obnevik.colormatch

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

class MainActivityDebouncedAttachListener(
    private val pending: Ref.ObjectRef<Runnable?>,
    private val field: EditText,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = Unit

    override fun onViewDetachedFromWindow(view: View) {
        pending.element?.let { field.handler.removeCallbacks(it) }
        pending.element = null
    }
}
