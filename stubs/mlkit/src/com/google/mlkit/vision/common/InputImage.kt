// Stand-in for ML Kit (com.google.mlkit.vision.common), which Maven Central does not serve. The
// recognizer of this stand-in hands the image on to Debian's tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/**
 * An image to recognise: a bitmap and the clockwise rotation that makes it upright.
 */
class InputImage private constructor(
    internal val bitmap: Bitmap,
    internal val rotationDegrees: Int,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
