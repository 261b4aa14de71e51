// Stand-in for Play services tasks (com.google.android.gms.tasks), which Maven Central does not
// serve; it carries the results of the ML Kit stand-in, which hands images on to tesseract.
package com.google.android.gms.tasks

/**
 * Receives the result of a task that succeeded.
 */
fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
