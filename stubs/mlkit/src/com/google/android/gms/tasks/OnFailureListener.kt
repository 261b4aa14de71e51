// Stand-in for Play services tasks (com.google.android.gms.tasks), which Maven Central does not
// serve; it carries the results of the ML Kit stand-in, which hands images on to tesseract.
package com.google.android.gms.tasks

/**
 * Receives the exception of a task that failed.
 */
fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
