package com.obnevik.colormatch

import android.widget.LinearLayout
import android.widget.TextView

/**
 * Callback taking a device and sample name. It holds the captured views and maps and passes them,
 * with both arguments, to MainActivity.readSmartMixLabFromMeter.
 */
class MainActivitySmartMixMeterReadAction(
    private val activeLabIndex: Int,
    private val activity: MainActivity,
    private val trialProfiles: LinkedHashMap<PigmentFamily, PigmentProfile?>,
    private val commonBase: LinkedHashMap<PigmentFamily, Double>,
    private val layout: LinearLayout,
    private val title: TextView,
    private val onSuccess: () -> Unit,
    private val meterLayout: LinearLayout,
    private val meterTitle: TextView,
) : (ColorimeterDevice, String) -> Unit {
    override fun invoke(device: ColorimeterDevice, sampleName: String) =
        MainActivity.readSmartMixLabFromMeter(activeLabIndex, activity, trialProfiles, commonBase, layout, title, onSuccess, meterLayout, meterTitle, device, sampleName)
}
