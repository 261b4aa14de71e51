/*
 * Builds the formula library tab and its sub-screens: a searchable list, a multi-field filter
 * dialog, a detail page with the evidence image, the add, edit and new-version dialog, and the
 * factory colour code page. State that dialogs need later is passed in Ref.ObjectRef holders to
 * Companion functions called by small listener classes. The filter's metadata and kernel holders
 * are made per library render and shared by the filter button, dialog and results screen, so each
 * new dialog opens pre-filled from the last filter. formulaIndexAllowed gates the whole tab,
 * formulaChangesAllowed gates the add, import and edit buttons, and cloud.canReadFormulaDetails
 * gates the ingredients. Every save goes through repository.upsertFormula and redraws from the
 * copy it returns.
 */
package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Delay handed to onDebouncedTextChange for the library search field.
 */
private const val FORMULA_QUERY_DEBOUNCE_MILLIS = 300L
/**
 * Limits rows drawn in both the library list and the filter results; the counts above them still
 * cover every match.
 */
private const val FORMULA_LIST_LIMIT = 200
private const val ALL_STATUSES = "全部"

/**
 * Formula library: status spinner, debounced query, count and results, with the buttons to add,
 * filter and import formulas.
 */
internal fun MainActivity.showFormulaLibrary() {
    content.addView(sectionTitle("配方库", UiHelpContent.FORMULA_LIBRARY))
    // Without index permission only the title and a notice are added, and none of the search views
    // are built.
    if (!formulaIndexAllowed()) {
        content.addView(label("当前账号不能查看企业配方库，请向管理员申请配方权限。"))
        return
    }
    val statusSpinner = spinner(listOf(ALL_STATUSES) + FormulaStatus.entries.map { it.label })
    val queryInput = input("搜索色号、客户、颜料代码、基粉体系或标签")
    val countText = label("", 13f)
    val resultPanel = column()
    // The index is built from repository.formulas once per render, so formulas saved afterwards
    // appear only after the tab is built again.
    val formulaSearchIndex = FormulaSearchIndex(repository.formulas)
    // Both holders start empty and are shared across every filter dialog opened from this screen;
    // the first dialog therefore opens with no pre-filled filters.
    val metadata = Ref.ObjectRef<FactoryColorCodeMetadata?>()
    val kernel = Ref.ObjectRef<HydroBaseKernel?>()
    val filterButton = button("筛选") { showFormulaFilterDialog(metadata, kernel) }
    // Without change permission only the filter button is added, with no add or import entries.
    if (formulaChangesAllowed()) {
        content.addView(row(button("新增配方") { showFormulaEditor(null) }, filterButton))
        content.addView(row(button("导入 CSV") { showFormulaImport() }, button("拍照导入") { pickFormulaPhoto() }))
    } else {
        content.addView(filterButton)
    }
    content.addView(statusSpinner)
    content.addView(queryInput)
    content.addView(countText)
    content.addView(resultPanel)
    // refresh drives the debounced query and the first draw. The spinner gets its own listener,
    // built from the same spinner, index, views and activity.
    val refresh = MainActivityRenderFormulaAction(statusSpinner, formulaSearchIndex, queryInput, countText, resultPanel, this)
    statusSpinner.onItemSelectedListener =
        MainActivityRenderFormulaSelectionListener(statusSpinner, formulaSearchIndex, queryInput, countText, resultPanel, this)
    queryInput.onDebouncedTextChange(FORMULA_QUERY_DEBOUNCE_MILLIS, refresh)
    refresh()
}

/** Lists the formulas matching the query and the chosen status, with their count. */
internal fun MainActivity.Companion.renderFormulaRefreshResults(
    statusSpinner: Spinner,
    formulaSearchIndex: FormulaSearchIndex,
    queryInput: EditText,
    countText: TextView,
    resultPanel: LinearLayout,
    activity: MainActivity,
) {
    // Position 0 is "全部"; the others follow FormulaStatus.entries.
    val status = FormulaStatus.entries.getOrNull(statusSpinner.selectedItemPosition - 1)
    // Subtracting one maps spinner positions onto FormulaStatus.entries: position 0 gives index
    // -1, which getOrNull turns into null for every status, and position 1 gives the first entry.
    val formulas = formulaSearchIndex.search(queryInput.text.toString(), status)
    countText.text = "共 ${formulas.size} 个配方"
    resultPanel.removeAllViews()
    // The count covers all matches, but only the first FORMULA_LIST_LIMIT rows are drawn.
    formulas.take(FORMULA_LIST_LIMIT).forEach { resultPanel.addView(activity.formulaRow(it)) }
}

/** One formula in a list: swatch of its standard Lab and a summary line that opens it. */
internal fun MainActivity.formulaRow(formula: Formula): View {
    val star = if (formula.favorite) "★ " else ""
    val details = "${formula.version} · ${formula.customer} · ${formula.status.label} · 用 ${formula.usageCount} 次"
    val text = label("$star${formula.colorNo} ${formula.name}\n$details")
    text.setOnClickListener { showFormulaDetail(formula) }
    // A formula without a standard Lab gets swatch(null) instead of a derived hex colour.
    return row(swatch(formula.standardLab?.let(ColorMath::labToHex)), text)
}

private fun MainActivity.showFormulaFilterDialog(
    metadata: Ref.ObjectRef<FactoryColorCodeMetadata?>,
    kernel: Ref.ObjectRef<HydroBaseKernel?>,
) {
    val codeFilter = input("色号")
    val nameFilter = input("名称")
    val factoryFilter = input("粉末供应商")
    val familyFilter = input("基粉体系")
    val finishFilter = input("工艺")
    val statusFilter = input("状态")
    val ratioFilter = input("配方含（颜料代码或名称）")
    val referenceTitle = label("", 13f)
    val form = column(referenceTitle, codeFilter, nameFilter, factoryFilter, familyFilter, finishFilter, statusFilter, ratioFilter)
    form.setPadding(dp(16), dp(8), dp(16), 0)
    // The positive button gets a null listener here; formulaFilterDialogShown installs the real
    // handler so the dialog closes only after matching.
    val dialog = AlertDialog.Builder(this)
        .setTitle("筛选配方")
        .setView(ScrollView(this).apply { addView(form) })
        .setPositiveButton("筛选", null)
        .setNegativeButton("取消", null)
        .create()
    // The holders are handed over by reference, so the show listener reads whatever the last
    // filter left in them.
    dialog.setOnShowListener(
        MainActivityFormulaFilterShowListener(
            dialog, this, codeFilter, nameFilter, factoryFilter, familyFilter, finishFilter, statusFilter,
            referenceTitle, metadata, kernel, ratioFilter,
        ),
    )
    dialog.show()
}

/**
 * Fills the filters from the factory card and base powder of the last filter, then lets the
 * "筛选" button list the formulas meeting every non-blank filter.
 */
internal fun MainActivity.Companion.formulaFilterDialogShown(
    dialog: AlertDialog,
    activity: MainActivity,
    codeFilter: EditText,
    nameFilter: EditText,
    factoryFilter: EditText,
    familyFilter: EditText,
    finishFilter: EditText,
    statusFilter: EditText,
    referenceTitle: TextView,
    metadata: Ref.ObjectRef<FactoryColorCodeMetadata?>,
    kernel: Ref.ObjectRef<HydroBaseKernel?>,
    ratioFilter: EditText,
    dialogInterface: DialogInterface,
) {
    // Only the code, base-system and vendor fields are restored from the holders; the name,
    // process, status and ratio filters always reopen blank.
    metadata.element?.let { codeFilter.setText(it.colorNo) }
    kernel.element?.let {
        familyFilter.setText(it.baseSystem)
        factoryFilter.setText(it.powderVendor)
    }
    // The title names the factory card when the last code matched one, and otherwise explains how
    // blank and filled conditions combine.
    referenceTitle.text = metadata.element?.let { "工厂色卡：${it.colorNo} ${it.name}（${it.note}）" }
        ?: "空白的条件不限，填写的条件须同时满足。"
    // Replacing the button's listener keeps the dialog open until the explicit dismiss below.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        fun EditText.value() = text.toString().trim()
        // A blank filter accepts every formula. Otherwise the normalised filter text must occur
        // inside the normalised field, so a ratio filter can match any pigment code within the
        // ratio string.
        fun matches(value: String, filter: EditText) =
            filter.value().isBlank() || normalizeLibraryQuery(filter.value()) in normalizeLibraryQuery(value)
        // Every non-blank filter must hold. Status is the exception to substring matching: the
        // text is read through FormulaStatus.fromStorage and compared for equality.
        val matches = activity.repository.formulas.filter { formula ->
            matches(formula.colorNo, codeFilter) && matches(formula.name, nameFilter) &&
                matches(formula.powderVendor, factoryFilter) && matches(formula.baseSystem, familyFilter) &&
                matches(formula.processNote, finishFilter) && matches(formula.ratio, ratioFilter) &&
                (statusFilter.value().isBlank() || formula.status == FormulaStatus.fromStorage(statusFilter.value()))
        }
        // The holders are updated after matching, for the next dialog. metadata is null when the
        // code is blank or matches no factory card, and kernel is null when both base system and
        // vendor are blank.
        metadata.element = activity.factoryColorCodeMetadata(codeFilter.value())
        kernel.element = HydroBaseKernel(familyFilter.value(), factoryFilter.value())
            .takeIf { it.baseSystem.isNotBlank() || it.powderVendor.isNotBlank() }
        dialogInterface.dismiss()
        // The results screen receives the same holders, so its "修改筛选" button reopens the dialog
        // with this filter's values.
        activity.showFormulaFilterResults(matches, metadata, kernel)
    }
}

private fun MainActivity.showFormulaFilterResults(
    matches: List<Formula>,
    metadata: Ref.ObjectRef<FactoryColorCodeMetadata?>,
    kernel: Ref.ObjectRef<HydroBaseKernel?>,
) {
    // Results replace the library view entirely; its buttons either reopen the filter or rebuild
    // the tab.
    content.removeAllViews()
    content.addView(sectionTitle("筛选结果"))
    content.addView(label("符合条件的配方：${matches.size} 个"))
    content.addView(
        row(
            button("修改筛选") { showFormulaFilterDialog(metadata, kernel) },
            button("返回配方库") { showTab(MainActivity.TAB_FORMULAS) },
        ),
    )
    matches.take(FORMULA_LIST_LIMIT).forEach { content.addView(formulaRow(it)) }
}

/** The factory colour card with this code, if the factory library has one. */
private fun MainActivity.factoryColorCodeMetadata(colorNo: String): FactoryColorCodeMetadata? {
    if (colorNo.isBlank()) return null
    // The match is case-insensitive on the trimmed code, and the first matching card is used when
    // several share a code.
    val card = repository.factoryColorCards.firstOrNull { it.colorNo.equals(colorNo.trim(), ignoreCase = true) } ?: return null
    return FactoryColorCodeMetadata(card.id, card.colorNo, card.name, card.lab, card.note)
}

/**
 * A formula's details: fields, standard Lab, and ingredients and evidence image where the account
 * may read them, with favourite, mark used, and edit, new version and the factory colour code
 * screen where it may change formulas.
 */
internal fun MainActivity.showFormulaDetail(formula: Formula) {
    content.removeAllViews()
    content.addView(button("返回配方库") { showTab(MainActivity.TAB_FORMULAS) })
    content.addView(sectionTitle("${formula.colorNo} ${formula.name}".trim()))
    val lines = listOf(
        "版本：${formula.version} · ${formula.status.label} · ${formula.reviewStatus.label}",
        "客户：${formula.customer} · 粉末供应商：${formula.powderVendor}",
        "基粉体系：${formula.baseSystem.ifBlank { "未填写" }}",
        "工艺：${formula.processNote.ifBlank { "未填写" }}",
        "标签：${formula.tags.joinToString("、").ifBlank { "无" }}",
        "最终 ΔE：${formula.finalDeltaE?.formatOcrNumber() ?: "未填写"}",
        "来源：${formula.source} · 使用 ${formula.usageCount} 次${if (formula.favorite) " · ★ 已收藏" else ""}",
    )
    content.addView(label(lines.joinToString("\n")))
    // Held in a local val so that the null check also covers the else branch.
    val lab = formula.standardLab
    content.addView(
        if (lab == null) {
            label("标准 Lab：未录入")
        } else {
            row(swatch(ColorMath.labToHex(lab)), label("标准 Lab：${labText(lab)}"))
        },
    )
    content.addView(sectionTitle("配方明细"))
    // Only a signed-in account without the detail right sees the index-only notice; when not
    // signed in, the ingredients are shown.
    if (cloud.isLoggedIn && !cloud.canReadFormulaDetails) {
        content.addView(label("当前账号只能查看配方索引。需要配方明细时，可在云端账号页申请配方审阅员或配色员权限。"))
    } else {
        formula.ingredients.forEach { item ->
            val parts = listOf(item.code, item.name, item.specification).filter { it.isNotBlank() }.joinToString(" ")
            content.addView(label("$parts  ${item.amount.formatOcrNumber()} ${item.unit}", 14f))
        }
        // The batch line appears only when the original batch weight is positive, as the photo
        // import sets it from the summed rows.
        if (formula.originalBatchGrams > 0.0) {
            val batch = "原批量 ${formula.originalBatchGrams.formatOcrNumber()} g，已换算为 ${formula.normalizedBatchGrams.formatOcrNumber()} g"
            content.addView(label(batch, 13f))
        }
        if (formula.importWarnings.isNotEmpty()) content.addView(label("导入提示：\n" + formula.importWarnings.joinToString("\n"), 13f))
        addFormulaEvidence(formula)
    }
    content.addView(
        row(
            button(if (formula.favorite) "取消收藏" else "收藏") {
                // toggleFormulaFavorite returns the updated formula or null; on null the page
                // stays as it is.
                repository.toggleFormulaFavorite(formula.id)?.let { showFormulaDetail(it) }
            },
            button("标记使用") {
                // On success the message reports the new usage count and the page is drawn again
                // from the returned copy.
                repository.markFormulaUsed(formula.id)?.let {
                    showMessage("已记录使用，共 ${it.usageCount} 次")
                    showFormulaDetail(it)
                }
            },
        ),
    )
    // Edit, new version and factory colour code are added only for accounts that may change
    // formulas.
    if (!formulaChangesAllowed()) return
    content.addView(
        row(
            button("编辑") { showFormulaEditor(formula) },
            button("新版本") { showFormulaEditor(formula, newVersion = true) },
            button("工厂色号资料") { showFactoryColorCode(formula) },
        ),
    )
}

/** Locally every formula is the user's own; a signed-in account changes formulas with the import right. */
private fun MainActivity.formulaChangesAllowed(): Boolean = !cloud.isLoggedIn || cloud.canImportFormulas

/** The file of an evidence image kept on this device. */
private fun MainActivity.evidenceFile(evidence: FormulaEvidence): File = File(filesDir, evidence.localRelativePath)

/** The evidence image of a photo import: shown when it is on this device, uploaded and read where the account allows. */
private fun MainActivity.addFormulaEvidence(formula: Formula) {
    val evidence = formula.evidence ?: return
    val file = evidenceFile(evidence)
    // The image counts as local only when a path is recorded and the file still exists; a deleted
    // file turns off both the preview and the upload button.
    val local = evidence.localRelativePath.isNotBlank() && file.isFile
    content.addView(sectionTitle("配方原图"))
    val place = if (evidence.deviceLocalOnly) "仅存本机" else "已进入企业私有证据仓"
    content.addView(label("${evidence.originalFileName} · ${evidence.byteSize} 字节 · $place\nSHA-256 ${evidence.sha256.take(16)}…", 13f))
    if (local) {
        // decodeStream returns null for bytes it cannot decode, and then no image view is added.
        file.inputStream().use { BitmapFactory.decodeStream(it) }?.let { bitmap ->
            content.addView(ImageView(this).apply {
                setImageBitmap(bitmap)
                adjustViewBounds = true
                maxHeight = dp(240)
            })
        }
    }
    if (evidence.rawOcrText.isNotBlank()) content.addView(label("识别原文：\n${evidence.rawOcrText}", 12f))
    // Upload needs the local file bytes and the formula import right.
    if (local && cloud.canImportFormulas) {
        content.addView(button("上传原图到云端") {
            cloud.uploadFormulaEvidence(evidence, file.readBytes()) { result ->
                runOnUiThread {
                    showMessage(result.message)
                    if (result.ok) {
                        // After a successful upload the evidence is stored with deviceLocalOnly
                        // false, so the place label shows the enterprise evidence store on the
                        // redrawn page.
                        showFormulaDetail(repository.upsertFormula(formula.copy(evidence = evidence.copy(deviceLocalOnly = false))))
                    }
                }
            }
        })
    }
    if (cloud.canReadFormulaEvidence) {
        content.addView(button("从云端读取原图") {
            cloud.downloadFormulaEvidence(evidence) { result ->
                runOnUiThread {
                    showMessage(result.message)
                    if (result.ok) {
                        // An existing relative path is reused. Otherwise one is built as at photo
                        // import, from the returned hash and the MIME subtype.
                        val relative = evidence.localRelativePath
                            .ifBlank { "formula-evidence/${result.sha256}.${result.mimeType.substringAfter('/')}" }
                        File(filesDir, relative).apply { parentFile?.mkdirs() }.writeBytes(result.bytes)
                        // The stored evidence now points at the written file, so the redrawn page
                        // finds it local and shows the image.
                        showFormulaDetail(repository.upsertFormula(formula.copy(evidence = evidence.copy(localRelativePath = relative))))
                    }
                }
            }
        })
    }
}

/**
 * The add and edit dialog. Saving with another version than the edited formula's stores a new,
 * separate record; "新版本" opens it with the next version filled in.
 */
private fun MainActivity.showFormulaEditor(formula: Formula?, newVersion: Boolean = false) {
    val colorInput = input("色号", formula?.colorNo.orEmpty())
    val nameInput = input("名称", formula?.name.orEmpty())
    val vendorInput = input("粉末供应商", formula?.powderVendor.orEmpty())
    val customerInput = input("客户", formula?.customer.orEmpty())
    val statusInput = input("状态：实验中/待打样/生产可用/已审核/已停用", (formula?.status ?: FormulaStatus.LAB).label)
    val version = formula?.version ?: "v1"
    // For a new version, trailing digits are incremented: "v3" becomes "v4" and "v09" becomes
    // "v10". A version without trailing digits is left unchanged.
    val versionInput = input("版本", if (newVersion) version.replace(Regex("\\d+$")) { (it.value.toInt() + 1).toString() } else version)
    val ratioInput = input("配方比例，如 R-606 钛白 40g / C-01 炭黑 0.08g", formula?.ratio.orEmpty())
    val messageText = label(if (newVersion) "另存为新版本：原版本保留为单独的记录。" else "", 13f)
    // Both holders are read at click time by formulaEditorClick. The pigment map is keyed by
    // upper-cased code so the preview can match ratio codes case-insensitively.
    val edited = Ref.ObjectRef<Formula?>().apply { element = formula }
    val pigments = Ref.ObjectRef<Map<String, PigmentProfile>>().apply {
        element = repository.pigments().associateBy { it.code.uppercase(Locale.ROOT) }
    }
    val form = column(colorInput, nameInput, vendorInput, customerInput, statusInput, versionInput, ratioInput, messageText)
    form.setPadding(dp(16), dp(8), dp(16), 0)
    val dialog = AlertDialog.Builder(this)
        .setTitle(if (formula == null) "新增配方" else if (newVersion) "新版本" else "编辑配方")
        .setView(ScrollView(this).apply { addView(form) })
        .setPositiveButton("保存", null)
        .setNeutralButton("预览配比", null)
        .setNegativeButton("取消", null)
        .create()
    // The dialog is shown before its buttons are fetched. All three buttons share one listener,
    // which tells them apart by the clicked view.
    dialog.show()
    val previewButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
    val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
    val listener = MainActivityFormulaEditorClickListener(
        this, dialog, previewButton, nameInput, vendorInput, customerInput, statusInput, colorInput, versionInput,
        messageText, edited, pigments, ratioInput, cancelButton,
    )
    // Setting a click listener on each button replaces the dialog's own dismiss, so the dialog
    // closes only when formulaEditorClick dismisses it.
    listOf(dialog.getButton(DialogInterface.BUTTON_POSITIVE), previewButton, cancelButton).forEach { it.setOnClickListener(listener) }
}

/**
 * The editor's buttons: cancel closes, preview lists the parsed ratio against the pigment
 * library, save stores the formula (a changed version as a new record) and opens it.
 */
internal fun MainActivity.Companion.formulaEditorClick(
    activity: MainActivity,
    dialog: AlertDialog,
    previewButton: Button,
    nameInput: EditText,
    vendorInput: EditText,
    customerInput: EditText,
    statusInput: EditText,
    colorInput: EditText,
    versionInput: EditText,
    messageText: TextView,
    edited: Ref.ObjectRef<*>,
    pigments: Ref.ObjectRef<*>,
    ratioInput: EditText,
    cancelButton: Button,
    clicked: View,
) {
    // Buttons are compared by identity with the captured views.
    if (clicked === cancelButton) {
        dialog.dismiss()
        return
    }
    val ratio = ratioInput.text.toString().trim()
    // One parse feeds both the preview and the save check.
    val ingredients = FormulaImporter.parseIngredients(ratio)
    if (clicked === previewButton) {
        // The holders are star-projected, so the pigment map and each entry are cast back here;
        // lookup uses the upper-cased code, as when the map was built.
        val library = pigments.element as Map<*, *>
        messageText.text = ingredients.joinToString("\n") { item ->
            val pigment = library[item.code.uppercase(Locale.ROOT)] as PigmentProfile?
            "${item.code} ${item.name} ${item.amount.formatOcrNumber()} ${item.unit}" + (pigment?.let { "（颜料库：${it.name}）" } ?: "")
        }.ifBlank { "没有可识别的配比，格式如：R-606 钛白 40g / C-01 炭黑 0.08g" }
        return
    }
    val colorNo = colorInput.text.toString().trim()
    // Saving needs a colour number and at least one parsed ingredient; otherwise the dialog stays
    // open with the message.
    if (colorNo.isBlank() || ingredients.isEmpty()) {
        messageText.text = "请填写色号和可识别的配方比例。"
        return
    }
    // base is null for a new formula, which then starts from a minimal Formula with a blank id.
    val base = edited.element as Formula?
    val version = versionInput.text.toString().trim().ifBlank { "v1" }
    // ingredients are kept only when the ratio text is unchanged from the edited formula; any
    // other ratio, or any new formula, is saved with an empty ingredient list.
    val fields = (base ?: Formula("", colorNo, "", ratio, "", version, "")).copy(
        colorNo = colorNo,
        name = nameInput.text.toString().trim(),
        powderVendor = vendorInput.text.toString().trim().ifBlank { "未填写" },
        customer = customerInput.text.toString().trim(),
        status = FormulaStatus.fromStorage(statusInput.text.toString()),
        version = version,
        ratio = ratio,
        ingredients = if (ratio == base?.ratio) base.ingredients else emptyList(),
    )
    // Another version is another record: it starts without the old one's id, usage and evidence.
    val formula = if (base != null && version == base.version) {
        // Same base and same version text: the existing record is updated in place, keeping its
        // id, usage and evidence.
        fields
    } else {
        // Example: editing v2 with the version changed to v3 saves a separate v3 record and leaves
        // v2 as it was; a new formula always takes this branch.
        fields.copy(id = "", favorite = false, usageCount = 0, createdAtMillis = 0L, evidence = null)
    }
    // The message and detail page use the copy returned by upsertFormula.
    val stored = activity.repository.upsertFormula(formula)
    dialog.dismiss()
    activity.showMessage("已保存配方 ${stored.colorNo} ${stored.version}")
    activity.showFormulaDetail(stored)
}

/**
 * A colour code's factory card note and its formula's base system and ratio, with every formula
 * version of the code.
 */
private fun MainActivity.showFactoryColorCode(formula: Formula) {
    content.removeAllViews()
    // Holds the factory card for this formula's colour number, or null when the factory library
    // has none.
    val metadata = Ref.ObjectRef<FactoryColorCodeMetadata?>().apply { element = factoryColorCodeMetadata(formula.colorNo) }
    val factoryFormula = Ref.ObjectRef<FactoryColorFormula?>().apply {
        // Points at this formula by id; saveFactoryColorCode looks it up again by that id when
        // saving.
        element = FactoryColorFormula(formula.id, formula.colorNo, formula.version)
    }
    val summary = label(factoryColorCodeSummary(metadata.element, factoryFormula.element))
    val kernelInput = input("基粉体系", formula.baseSystem)
    // The note field is disabled without a card, since saving writes a note only when metadata is
    // present.
    val noteInput = input("工厂色卡备注", metadata.element?.note.orEmpty()).apply { isEnabled = metadata.element != null }
    val ratioInput = input("配方比例", formula.ratio)
    val versions = column()
    val save = MainActivityFactoryColorCodeSaveAction(this, metadata, kernelInput, noteInput, summary, factoryFormula, ratioInput, versions)
    // Going back looks the formula up again by id so saved changes show, and falls back to the
    // passed copy if it is gone.
    content.addView(button("返回配方") { showFormulaDetail(repository.formulas.firstOrNull { it.id == formula.id } ?: formula) })
    content.addView(sectionTitle("工厂色号资料"))
    content.addView(summary)
    content.addView(kernelInput)
    content.addView(noteInput)
    content.addView(ratioInput)
    content.addView(button("保存工厂色号资料") { save() })
    content.addView(sectionTitle("本色号的配方版本"))
    content.addView(versions)
    // First fill of the version list; saving fills it again.
    listFactoryColorCodeVersions(formula.colorNo, versions)
}

private fun factoryColorCodeSummary(metadata: FactoryColorCodeMetadata?, formula: FactoryColorFormula?): String {
    // Example: a formula v2 of a code with a factory card reads "色号 <code> · 配方 v2 ·
    // 工厂色卡：<name>（<note>）". The formula's colour number is preferred over the card's, and "无"
    // appears when no formula is held.
    val card = metadata?.let { "工厂色卡：${it.name}（${it.note}）" } ?: "尚未建工厂色卡"
    return "色号 ${formula?.colorNo ?: metadata?.colorNo.orEmpty()} · 配方 ${formula?.version ?: "无"} · $card"
}

private fun MainActivity.listFactoryColorCodeVersions(colorNo: String, versions: LinearLayout) {
    versions.removeAllViews()
    // Colour numbers match case-insensitively. The order comes from FormulaVersionComparator
    // wrapped around FormulaColorNoComparator.
    repository.formulas.filter { it.colorNo.equals(colorNo, ignoreCase = true) }
        .sortedWith(FormulaVersionComparator(FormulaColorNoComparator()))
        .forEach { versions.addView(formulaRow(it)) }
}

/**
 * Saves the factory card's note (when the code has a card) and the formula's base system and
 * ratio (when it still exists), then shows the result and the code's versions again.
 */
internal fun MainActivity.Companion.saveFactoryColorCode(
    activity: MainActivity,
    metadata: Ref.ObjectRef<FactoryColorCodeMetadata?>,
    kernelInput: EditText,
    noteInput: EditText,
    summary: TextView,
    formula: Ref.ObjectRef<FactoryColorFormula?>,
    ratioInput: EditText,
    versions: LinearLayout,
) {
    val repository = activity.repository
    // The card is written back through mergeFactoryColorCards with a fixed category and a hex
    // colour derived from its Lab. The holder is then updated, so the summary and later saves see
    // the new note.
    metadata.element?.let { card ->
        val note = noteInput.text.toString().trim()
        repository.mergeFactoryColorCards(
            listOf(ColorCard(card.id, card.colorNo, card.name, "工厂自建色卡", card.lab, note, hexColor = ColorMath.labToHex(card.lab))),
        )
        metadata.element = card.copy(note = note)
    }
    // The formula is looked up by the held id. If it no longer exists, stored is null and the
    // holder is cleared.
    formula.element?.let { current ->
        val stored = repository.formulas.firstOrNull { it.id == current.formulaId }?.let {
            // A blank ratio keeps the stored one. As in the editor, the ingredients survive only
            // when the ratio text is unchanged and are emptied otherwise.
            val ratio = ratioInput.text.toString().trim().ifBlank { it.ratio }
            repository.upsertFormula(
                it.copy(
                    baseSystem = kernelInput.text.toString().trim(),
                    ratio = ratio,
                    ingredients = if (ratio == it.ratio) it.ingredients else emptyList(),
                ),
            )
        }
        // After the holder is cleared, later saves skip the formula part and write only the card
        // note.
        formula.element = stored?.let { FactoryColorFormula(it.id, it.colorNo, it.version) }
    }
    summary.text = "已保存。" + factoryColorCodeSummary(metadata.element, formula.element)
    // The version list uses the formula's colour number, then the card's, then an empty string
    // when neither is held.
    activity.listFactoryColorCodeVersions(formula.element?.colorNo ?: metadata.element?.colorNo.orEmpty(), versions)
}
