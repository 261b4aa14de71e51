// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text), which Maven Central does
// not serve. The client it gives hands images on to Debian's tesseract.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

/**
 * Gives text recognizers.
 */
object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.tesseractLanguages)
}
