package com.obnevik.colormatch

import android.widget.EditText

/**
 * Supplier of a FormulaCorrectionRecord. Each call passes the captured draft and the input fields
 * to MainActivity.lambdaBody216 and returns its result.
 */
class MainActivityLambda216(
    private val `$useCacheInput`: EditText,
    private val `$draft`: FormulaCorrectionRecord,
    private val `$nameInput`: EditText,
    private val `$factoryInput`: EditText,
    private val `$referenceImportProductCodepointerInput`: EditText,
    private val `this$0`: MainActivity,
    private val `$finishSecondLink`: EditText,
    private val `$finishPigmentInputs`: EditText,
    private val `$finishWeightInputs`: EditText,
    private val `$hydroSecondLink`: EditText,
    private val `$hydroPigmentInputs`: EditText,
    private val `$hydroWeightInputs`: EditText,
    private val `$secondLink`: EditText,
    private val `$spectralReplaySessionInput`: EditText,
    private val `$useTrialInput`: EditText,
    private val `$resolvedRepairGateway`: EditText,
) : () -> FormulaCorrectionRecord {
    /**
     * Nothing is cached here, so every call forwards again rather than reusing an earlier result.
     */
    override fun invoke(): FormulaCorrectionRecord = MainActivity.lambdaBody216(`$useCacheInput`, `$draft`, `$nameInput`, `$factoryInput`, `$referenceImportProductCodepointerInput`, `this$0`, `$finishSecondLink`, `$finishPigmentInputs`, `$finishWeightInputs`, `$hydroSecondLink`, `$hydroPigmentInputs`, `$hydroWeightInputs`, `$secondLink`, `$spectralReplaySessionInput`, `$useTrialInput`, `$resolvedRepairGateway`)
}
