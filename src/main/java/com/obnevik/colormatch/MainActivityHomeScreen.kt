/*
 * Builds the home screen and its colorimeter and Lab-entry flows on top of MainActivity. Typing in
 * the global search is debounced into a refresh that searches factory cards and, when the account
 * may read them, formulas. A Lab value, typed or filled in by a colorimeter reading while the Lab
 * dialog is open, goes through readLabInputs and then computeFactoryMatch. renderMatches draws the
 * three result groups, and the nearest factory card is saved as a measurement record. The
 * colorimeter panel and the Lab dialog share connectedColorimeterName and the status line's tag,
 * which carry the device name into that record.
 */
package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.util.Locale

private const val HOME_SEARCH_DEBOUNCE_MILLIS = 300L
private const val HOME_SEARCH_LIMIT = 10
private const val REFERENCE_MATCH_LIMIT = 3
private const val MANUAL_DEVICE_NAME = "手动输入"

/** Name of the colorimeter last connected from the panel; a reading it gives is saved with it. */
private var connectedColorimeterName: String? = null

/**
 * Home: the global search over factory cards and formulas, Lab entry by hand or from the
 * colorimeter, and the match results (factory cards, historical formulas, standard references).
 */
internal fun MainActivity.showHome() {
    refreshHomeTexts()
    content.addView(sectionTitle("全局搜索"))
    val searchInput = input("搜索色号、名称、客户或颜料代码")
    val searchResults = column()
    content.addView(searchInput)
    content.addView(searchResults)
    // When the formula index is not allowed, the formula search index is built over an empty list,
    // so formula searches return no hits. Both indices are built once for each call to showHome.
    val formulas = if (formulaIndexAllowed()) repository.formulas else emptyList()
    searchInput.onDebouncedTextChange(
        HOME_SEARCH_DEBOUNCE_MILLIS,
        MainActivityHomeGlobalSearchPanelAction(
            searchInput,
            searchResults,
            FactoryColorSearchIndex(repository.factoryColorCards),
            FormulaSearchIndex(formulas),
            this,
        ),
    )

    content.addView(sectionTitle("测色查询", UiHelpContent.INSTRUMENT_SEARCH))
    val meterPanel = column()
    val matchPanel = column()
    content.addView(
        row(
            button("输入 Lab") { showLabDialog(matchPanel) },
            button("色差仪") { openColorimeterPanel(meterPanel, matchPanel) },
        ),
    )
    content.addView(meterPanel)
    content.addView(matchPanel)
}

/**
 * Clears the old results on every refresh, so a blank query leaves the panel empty. The header
 * counts every hit, but each kind is cut to HOME_SEARCH_LIMIT rows: with 23 card hits and 4
 * formula hits, the header shows 23 and 4, and the panel lists 10 card rows and 4 formula rows.
 */
internal fun MainActivity.Companion.homeGlobalSearchPanelRefresh(
    input: EditText,
    results: LinearLayout,
    colorSearchIndex: FactoryColorSearchIndex,
    formulaSearchIndex: FormulaSearchIndex,
    activity: MainActivity,
) {
    results.removeAllViews()
    val query = input.text.toString()
    if (query.isBlank()) return
    val colors = colorSearchIndex.search(query)
    val formulas = formulaSearchIndex.search(query)
    with(activity) {
        results.addView(label("色卡 ${colors.size} 个 · 配方 ${formulas.size} 个", 13f))
        colors.take(HOME_SEARCH_LIMIT).forEach { results.addView(colorCardRow(it, it.collection)) }
        formulas.take(HOME_SEARCH_LIMIT).forEach { results.addView(formulaRow(it)) }
    }
}

/** Locally every formula is the user's own; a signed-in account needs the formula-index right. */
internal fun MainActivity.formulaIndexAllowed(): Boolean = !cloud.isLoggedIn || cloud.canReadFormulaIndex

/**
 * Tests the FLAG_DEBUGGABLE bit of the application flags. Callers use the result to show raw error
 * causes and device details only in debuggable builds.
 */
internal fun MainActivity.isDebugBuild(): Boolean =
    (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/** A card row: swatch from its hex (or its Lab), color number and name, Lab and [detail]. */
internal fun MainActivity.colorCardRow(card: ColorCard, detail: String): View =
    row(
        swatch(card.hexColor ?: ColorMath.labToHex(card.lab)),
        label("${card.colorNo}  ${card.name}\n${labText(card.lab)}  $detail", 13f),
    )

/**
 * Locale.ROOT keeps a dot as the decimal separator on every device locale, so LabColor(52.3,
 * -1.05, 3.0) always reads "L* 52.30  a* -1.05  b* 3.00".
 */
internal fun labText(lab: LabColor): String =
    String.format(Locale.ROOT, "L* %.2f  a* %.2f  b* %.2f", lab.l, lab.a, lab.b)

/**
 * Reads L*, a*, b* from three fields: the Lab, or the message refusing it (empty, not a number,
 * L* outside 0–100, a* or b* outside ±150 as the colorimeter reads).
 */
internal fun readLabInputs(l: EditText, a: EditText, b: EditText): Pair<LabColor?, String?> {
    val values = listOf(l, a, b).map { it.text.toString().trim().toDoubleOrNull() }
    val (lValue, aValue, bValue) = values
    return when {
        // The checks run in order and only the first failure is reported. With L* 120 and a* -200,
        // only the L* message is shown. The ranges are inclusive, so 100.0 and -150.0 are
        // accepted.
        lValue == null || aValue == null || bValue == null -> null to "请完整输入 L*、a*、b* 数值。"
        lValue !in 0.0..100.0 -> null to "L* 应在 0–100 之间。"
        aValue !in -150.0..150.0 || bValue !in -150.0..150.0 -> null to "a*、b* 应在 -150–150 之间。"
        else -> LabColor(lValue, aValue, bValue) to null
    }
}

/**
 * The Lab dialog: L*, a*, b*, the production conditions and a remark. A colorimeter reading fills
 * it while it is open; on a valid Lab the matches are shown and the measurement is saved.
 */
internal fun MainActivity.showLabDialog(matchPanel: LinearLayout) {
    val lInput = input("L*", numeric = true)
    val aInput = input("a*", numeric = true)
    val bInput = input("b*", numeric = true)
    val baseInput = input("基粉体系（选填）")
    val processInput = input("工艺条件（选填：户内/户外、纹理、光泽）")
    val remarkInput = input("备注（样品名，选填）")
    val status = label(UiHelpContent.MANUAL_LAB, 13f)
    val form = column(
        lInput, aInput, bInput,
        sectionTitle("生产条件", UiHelpContent.PRODUCTION_FILTERS),
        baseInput, processInput, remarkInput, status,
    ).apply { setPadding(dp(16), dp(8), dp(16), 0) }
    // The positive button is given a null listener here and its real click handler is set after
    // show(). This lets an invalid entry keep the dialog open, and it is needed because getButton
    // returns null before the dialog is shown.
    val dialog = AlertDialog.Builder(this)
        .setTitle("输入 Lab")
        .setView(form)
        .setPositiveButton("查询", null)
        .setNegativeButton("取消", null)
        .create()
    // A reading is routed to this dialog only when a colorimeter manager already exists. Clearing
    // the listener on dismiss keeps later readings from writing into the fields of a closed
    // dialog.
    colorimeter?.setMeasurementListener(MainActivityLabDialogMeterListener(this, dialog, lInput, aInput, bInput, status))
    dialog.setOnDismissListener { colorimeter?.setMeasurementListener(null) }
    dialog.show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val (lab, refusal) = readLabInputs(lInput, aInput, bInput)
        if (lab == null) {
            status.text = refusal
            showMessage(refusal.orEmpty())
            return@setOnClickListener
        }
        val conditions = FormulaCompatibilityContext(
            baseSystem = baseInput.text.toString().trim(),
            processNote = processInput.text.toString().trim(),
        )
        // The matches are always rendered, but a record is saved only when at least one factory
        // card matched. The dialog closes in both cases.
        val computation = computeFactoryMatch(lab, conditions)
        renderMatches(matchPanel, lab, computation)
        computation.factoryResults.firstOrNull()?.let { nearest ->
            val deviceName = status.tag as? String ?: MANUAL_DEVICE_NAME
            repository.saveRecord(repository.buildRecord(lab, nearest, deviceName, remarkInput.text.toString().trim()))
            showMessage("已保存测量记录：${nearest.colorCard.colorNo}")
        }
        dialog.dismiss()
    }
}

/**
 * A Lab value from the dialog is matched against the stored libraries and the results are bundled
 * for renderMatches.
 */
internal fun MainActivity.computeFactoryMatch(
    lab: LabColor,
    conditions: FormulaCompatibilityContext,
): FactoryMatchComputation {
    val allowed = formulaIndexAllowed()
    val formulas = repository.formulas
    // When the index is not allowed, matching uses an empty formula list. formulaLibraryEmpty is
    // still taken from the full list, so renderMatches can tell "not permitted" apart from
    // "library empty".
    val readable = if (allowed) formulas else emptyList()
    return FactoryMatchComputation(
        factoryResults = ColorMatcher.findNearestList(lab, repository.factoryColorCards, readable),
        historicalResults = HistoricalFormulaMatch.rank(lab, readable, conditions),
        referenceResults = listOf(repository.ralK7Colors, repository.pantoneCColors, repository.pantoneUColors)
            .flatMap { ColorMatcher.findNearestList(lab, it, emptyList(), REFERENCE_MATCH_LIMIT) },
        formulaIndexAllowed = allowed,
        formulaLibraryEmpty = formulas.isEmpty(),
    )
}

private fun MainActivity.renderMatches(panel: LinearLayout, lab: LabColor, computation: FactoryMatchComputation) {
    // The panel is rebuilt from scratch for each query, so only the latest measurement's results
    // are shown.
    panel.removeAllViews()
    panel.addView(sectionTitle("匹配结果", UiHelpContent.MATCHING_LIBRARY))
    panel.addView(
        label(
            StorefrontUiPolicy.matchingLibrarySummary(
                repository.factoryColorCards.size,
                repository.formulas.size,
                computation.formulaIndexAllowed,
            ),
            13f,
        ),
    )
    panel.addView(label("测量值 ${labText(lab)}", 13f))
    panel.addView(label("企业色卡（dE*ab）", bold = true))
    computation.factoryResults.forEach { match ->
        val formula = match.formula?.let { " · 配方 ${it.version}" }.orEmpty()
        panel.addView(colorCardRow(match.colorCard, "ΔE ${twoDecimals(match.deltaE)}$formula"))
    }
    panel.addView(sectionTitle("历史配方（ΔE00）", UiHelpContent.HISTORICAL_FORMULAS))
    // Shows at most one notice, checked in this priority: no permission, then an empty library,
    // then no compatible match.
    when {
        !computation.formulaIndexAllowed -> panel.addView(label("当前账号未授权读取历史配方。", 13f))
        computation.formulaLibraryEmpty -> panel.addView(label("配方库为空，可在配方库导入历史配方。", 13f))
        computation.historicalResults.isEmpty() ->
            panel.addView(label("没有生产条件兼容且带标准 Lab 的历史配方。", 13f))
    }
    computation.historicalResults.forEach { match ->
        val formula = match.formula
        // A match whose production conditions could not be compared is still listed, but it is
        // flagged for manual checking.
        val check = if (match.compatibility == FormulaCompatibility.UNKNOWN) " · 生产条件未填写，需人工确认" else ""
        panel.addView(
            label("${formula.colorNo} ${formula.name}\n${formula.customer} · ${formula.version} · ΔE00 ${twoDecimals(match.deltaE00)}$check", 13f)
                .apply { setOnClickListener { showFormulaDetail(formula) } },
        )
    }
    panel.addView(sectionTitle("标准色号参考", UiHelpContent.STANDARD_REFERENCES))
    // groupBy keeps the order in which collections first appear, so the headings follow the
    // collection order used in computeFactoryMatch.
    computation.referenceResults.groupBy { it.colorCard.collection }.forEach { (collection, matches) ->
        panel.addView(label(collection, bold = true))
        matches.forEach { panel.addView(colorCardRow(it.colorCard, "ΔE ${twoDecimals(it.deltaE)}")) }
    }
}

internal fun twoDecimals(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

internal fun MainActivity.spinner(options: List<String>): Spinner =
    Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, options) }

/**
 * The colorimeter panel. The manager is created here, once; when it cannot be created, the
 * failure is shown on the panel. Otherwise: permissions, scan, device list, connect and read.
 */
internal fun MainActivity.openColorimeterPanel(panel: LinearLayout, matchPanel: LinearLayout) {
    // The panel is cleared first, so opening it again does not stack a second copy of the
    // controls.
    panel.removeAllViews()
    panel.addView(sectionTitle("色差仪连接", UiHelpContent.INSTRUMENT_SEARCH))
    val debug = isDebugBuild()
    // If no manager can be obtained, the error text is added and the function returns. Only
    // debuggable builds show the underlying cause.
    val manager = colorimeterOrNull { error ->
        panel.addView(
            label(
                StorefrontUiPolicy.visibleText(
                    "色差仪模块无法启动，请使用手动输入 Lab。",
                    "色差仪模块无法启动：${error.cause ?: error}",
                    debug,
                ),
            ),
        )
    } ?: return
    val status = label("", 13f)
    val devices = column()
    // Holds the device addresses already listed, so a device that is both system-known and found
    // by the scan appears once. It is cleared at the start of each search.
    val listed = mutableSetOf<String>()
    // The state callback is posted to the UI thread before it touches the status view.
    val onState: (String) -> Unit = { state -> runOnUiThread { status.text = StorefrontUiPolicy.bluetoothStatus(state) } }
    fun addDevice(device: ColorimeterDevice) {
        if (!listed.add(device.address)) return
        val subtitle = StorefrontUiPolicy.deviceSubtitle(device.address, device.transport.name, device.rssi, debug)
        devices.addView(
            label("${device.name}\n$subtitle").apply {
                setOnClickListener {
                    // Scanning stops before the connection starts. The tapped device's name is
                    // stored at once, before the connection completes, and later labels any
                    // reading.
                    manager.stopScan()
                    connectedColorimeterName = device.name
                    manager.connect(device.address, onState)
                }
            },
        )
    }
    panel.addView(status)
    panel.addView(
        row(
            button("搜索色差仪") {
                devices.removeAllViews()
                listed.clear()
                // System-known colorimeters are listed first. The scan then adds only devices
                // whose addresses are not yet in listed.
                manager.systemKnownColorimeters().forEach(::addDevice)
                manager.startScan(
                    { device -> runOnUiThread { addDevice(device) } },
                    { message -> runOnUiThread { status.text = StorefrontUiPolicy.bluetoothReadiness(message, debug) } },
                )
            },
            button("读取 Lab") {
                // The dialog is opened before the read command, so its measurement listener is
                // registered by the time a reading arrives.
                showLabDialog(matchPanel)
                manager.readLabWithOfficialCommand(onState)
            },
        ),
    )
    panel.addView(devices)
    // Asks only for the missing permissions. The scan readiness message is shown once
    // requestPermissionsThen runs its callback.
    requestPermissionsThen(manager.missingRequiredPermissions()) {
        status.text = StorefrontUiPolicy.bluetoothReadiness(manager.scanReadinessMessage(), debug)
    }
}

/**
 * A colorimeter reading: fills L*, a*, b* of the open Lab dialog and says so on its status line;
 * the device name kept on the status line goes into the saved record.
 */
internal fun MainActivity.Companion.labDialogMeterReading(
    activity: MainActivity,
    dialog: AlertDialog,
    lInput: EditText,
    aInput: EditText,
    bInput: EditText,
    status: TextView,
    color: LabColor,
) {
    // The reading is applied on the UI thread. It is dropped if the dialog has already closed.
    activity.runOnUiThread {
        if (!dialog.isShowing) return@runOnUiThread
        lInput.setText(twoDecimals(color.l))
        aInput.setText(twoDecimals(color.a))
        bInput.setText(twoDecimals(color.b))
        status.text = "已读取色差仪：${labText(color)}，确认后点查询。"
        // Falls back to a generic colorimeter name when no device was tapped in the panel during
        // this process.
        status.tag = connectedColorimeterName ?: "色差仪"
    }
}
