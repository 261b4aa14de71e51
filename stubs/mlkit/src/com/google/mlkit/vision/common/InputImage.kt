// Stand-in for ML Kit (com.google.mlkit.vision.common), which Maven Central does not serve. The
// recognizer of this stand-in hands the image on to Debian's tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/**
 * An image to recognise. FormulaOcrEngine hands over upright bitmaps (rotation 0), so the
 * rotation is not applied.
 */
class InputImage private constructor(
    internal val bitmap: Bitmap,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
