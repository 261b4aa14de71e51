// Stand-in for ML Kit's Chinese text recognition options, which Maven Central does not serve. The
// recognizer it selects hands images on to Debian's tesseract with its chi_sim and eng data.
package com.google.mlkit.vision.text.chinese

/**
 * Selects Chinese (with Latin) recognition: tesseract languages chi_sim+eng.
 */
class ChineseTextRecognizerOptions private constructor(
    internal val tesseractLanguages: String,
) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
