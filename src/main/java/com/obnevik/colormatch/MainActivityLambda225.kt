package com.obnevik.colormatch

import android.widget.EditText
import android.widget.Spinner

/**
 * No-argument action capturing a full pigment form. Each family list travels with its spinner. The
 * secondary and tertiary lists allow null entries, but the primary list does not.
 */
class MainActivityLambda225(
    private val `this$0`: MainActivity,
    private val `$nameInput`: EditText,
    private val `$gradientInput`: EditText,
    private val `$familyInput`: EditText,
    private val `$brandInput`: EditText,
    private val `$colorCodeInput`: EditText,
    private val `$finishInput`: EditText,
    private val `$codeInput`: EditText,
    private val `$lotInput`: EditText,
    private val `$qualityInput`: EditText,
    private val `$priceInput`: EditText,
    private val `$receivedInput`: EditText,
    private val `$expiryInput`: EditText,
    private val `$statusInput`: EditText,
    private val `$primaryFamilies`: List<PigmentFamily>,
    private val `$primarySpinner`: Spinner,
    private val `$verificationInput`: EditText,
    private val `$secondaryFamilies`: List<PigmentFamily?>,
    private val `$secondarySpinner`: Spinner,
    private val `$tertiaryFamilies`: List<PigmentFamily?>,
    private val `$noteInput`: EditText,
    private val `$coeffInput`: EditText,
) : () -> Unit {
    /**
     * Argument order must match lambdaBody225's parameter list. Most arguments are EditText, so a
     * swap still compiles.
     */
    override fun invoke() = MainActivity.lambdaBody225(`this$0`, `$nameInput`, `$gradientInput`, `$familyInput`, `$brandInput`, `$colorCodeInput`, `$finishInput`, `$codeInput`, `$lotInput`, `$qualityInput`, `$priceInput`, `$receivedInput`, `$expiryInput`, `$statusInput`, `$primaryFamilies`, `$primarySpinner`, `$verificationInput`, `$secondaryFamilies`, `$secondarySpinner`, `$tertiaryFamilies`, `$noteInput`, `$coeffInput`)
}
