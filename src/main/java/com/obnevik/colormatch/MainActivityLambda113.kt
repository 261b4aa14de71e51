package com.obnevik.colormatch

import android.widget.LinearLayout
import android.widget.TextView

/**
 * Callback taking a device and sample name. It holds the captured views and maps and passes them,
 * with both arguments, to MainActivity.lambdaBody113.
 */
class MainActivityLambda113(
    private val `$activeLabIndex`: Int,
    private val `this$0`: MainActivity,
    private val `$trialProfiles`: LinkedHashMap<PigmentFamily, PigmentProfile?>,
    private val `$commonBase`: LinkedHashMap<PigmentFamily, Double>,
    private val `$layout`: LinearLayout,
    private val `$title`: TextView,
    private val `$onSuccess`: () -> Unit,
    private val `$meterLayout`: LinearLayout,
    private val `$meterTitle`: TextView,
) : (ColorimeterDevice, String) -> Unit {
    override fun invoke(device: ColorimeterDevice, sampleName: String) =
        MainActivity.lambdaBody113(`$activeLabIndex`, `this$0`, `$trialProfiles`, `$commonBase`, `$layout`, `$title`, `$onSuccess`, `$meterLayout`, `$meterTitle`, device, sampleName)
}
