// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), which Maven Central does
// not serve. Its content comes from Debian's tesseract (see TextRecognizer).
package com.google.mlkit.vision.text

import android.graphics.Rect

/**
 * Recognised text: blocks of lines of elements (words) with their boxes in image pixels. text is
 * the whole text, one line per row.
 */
class Text internal constructor(
    val text: String,
    val textBlocks: List<TextBlock>,
) {
    class TextBlock internal constructor(
        val lines: List<Line>,
    )

    class Line internal constructor(
        val elements: List<Element>,
    )

    class Element internal constructor(
        val text: String,
        val boundingBox: Rect?,
    )
}
