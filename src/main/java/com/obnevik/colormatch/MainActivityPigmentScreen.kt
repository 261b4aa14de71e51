/*
 * Builds the pigment library tab and the dialogs reached from it, and holds the Companion
 * functions that the action and listener classes call back into. The tab fills content with an add
 * form, starter-pigment fill buttons and a filtered list. Each list row opens a reclassify dialog,
 * a gray-scale dialog or a delete confirmation, and each of these calls showTab(TAB_PIGMENTS) when
 * it saves or closes. Every spinner here has a placeholder at position 0, so position p selects
 * entry p - 1. The gray-scale panel is rebuilt from the repository after each add or delete.
 */
package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/**
 * The pigment library tab: the add form (the family picks the gradient preset), the starter
 * pigments that fill it, and the filtered pigment list with reclassify, gray-scale and delete.
 */
internal fun MainActivity.showPigmentLibrary() {
    content.addView(sectionTitle("颜料库", UiHelpContent.PIGMENT_LIBRARY))
    val codeInput = input("颜料代码")
    val nameInput = input("颜料名称")
    // Index 0 is the "选择色系" placeholder, so option i + 1 is PigmentFamily.entries[i]. Both
    // addPigmentFromForm and the starter fill buttons rely on this offset.
    val familyOptions = listOf("选择色系") + PigmentFamily.entries.map { it.label }
    val familySpinner = spinner(familyOptions)
    // Same placeholder layout: position p selects PigmentGradientPreset.entries[p - 1].
    val gradientSpinner = spinner(listOf("选择灰度梯度") + PigmentGradientPreset.entries.map { it.label })
    familySpinner.onItemSelectedListener = MainActivityPigmentLibrarySelectionListener(familyOptions, gradientSpinner)
    val manufacturerInput = input("厂家")
    val batchInput = input("批次")
    val noteInput = input("备注")
    // The form has one field per profile field; the slots for details a profile has no field for
    // get the note field and are not read.
    val save = MainActivityPigmentAddAction(
        activity = this,
        nameInput = nameInput,
        gradientInput = noteInput,
        familyInput = noteInput,
        manufacturerInput = manufacturerInput,
        colorCodeInput = noteInput,
        finishInput = noteInput,
        codeInput = codeInput,
        batchInput = batchInput,
        qualityInput = noteInput,
        priceInput = noteInput,
        receivedInput = noteInput,
        expiryInput = noteInput,
        statusInput = noteInput,
        families = PigmentFamily.entries,
        familySpinner = familySpinner,
        verificationInput = noteInput,
        secondaryFamilies = emptyList(),
        gradientSpinner = gradientSpinner,
        tertiaryFamilies = emptyList(),
        noteInput = noteInput,
        coeffInput = noteInput,
    )
    content.addView(
        column(codeInput, nameInput, familySpinner, gradientSpinner, manufacturerInput, batchInput, noteInput, button("添加颜料", save)),
    )

    content.addView(sectionTitle("常用核心颜料"))
    // A starter fill button sets only the name and the family spinner. Code, manufacturer and
    // batch keep whatever was typed.
    SmartMixEngine.starterPigments.forEach { template ->
        val text = label("${template.name} · ${template.family}\n${template.purpose}", 13f)
        text.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        content.addView(
            row(text, button("填入 ${template.name}") {
                nameInput.setText(template.name)
                // indexOf gives -1 for a family that is not one of the option labels, and
                // coerceAtLeast(0) turns that into the placeholder. For example, a template family
                // missing from PigmentFamily leaves the spinner on "选择色系".
                familySpinner.setSelection(familyOptions.indexOf(template.family).coerceAtLeast(0))
            }),
        )
    }

    val listTitle = label("", bold = true)
    val codeFilter = input("按代码筛选")
    val familyFilter = input("按色系筛选")
    val nameFilter = input("按名称筛选")
    val refresh = MainActivityPigmentListAction(this, listTitle, codeFilter, familyFilter, nameFilter)
    content.addView(column(codeFilter, familyFilter, nameFilter))
    // listTitle must be the first child of its own column. pigmentListRefresh reaches the list
    // through title.parent and keeps only child 0.
    content.addView(column(listTitle))
    // The same refresh action is attached to all three filter fields, each with 300 passed as its
    // delay argument.
    listOf(codeFilter, familyFilter, nameFilter).forEach { it.onDebouncedTextChange(300, refresh) }
    // Runs once right away, so the list is filled before any filter is typed.
    refresh()
}

/** Adds the pigment of the add form: family from the family spinner, preset from the gradient one. */
internal fun MainActivity.Companion.addPigmentFromForm(
    activity: MainActivity,
    nameInput: EditText,
    gradientInput: EditText,
    familyInput: EditText,
    manufacturerInput: EditText,
    colorCodeInput: EditText,
    finishInput: EditText,
    codeInput: EditText,
    batchInput: EditText,
    qualityInput: EditText,
    priceInput: EditText,
    receivedInput: EditText,
    expiryInput: EditText,
    statusInput: EditText,
    families: List<PigmentFamily>,
    familySpinner: Spinner,
    verificationInput: EditText,
    secondaryFamilies: List<PigmentFamily?>,
    gradientSpinner: Spinner,
    tertiaryFamilies: List<PigmentFamily?>,
    noteInput: EditText,
    coeffInput: EditText,
) {
    // Position 0 of both spinners is the placeholder; no preset chosen means the family's default.
    val family = families.getOrNull(familySpinner.selectedItemPosition - 1)?.label.orEmpty()
    // For example, gradient position 3 picks entries[2]. A family left on the placeholder reaches
    // defaultGradientPreset as an empty string.
    val preset = PigmentGradientPreset.entries.getOrNull(gradientSpinner.selectedItemPosition - 1)
        ?: SmartMixEngine.defaultGradientPreset(family)
    // Besides the two spinners, only the code, name, manufacturer, batch and note texts are read.
    // They are passed untrimmed.
    val pigment = activity.repository.addPigment(
        codeInput.text.toString(),
        nameInput.text.toString(),
        family,
        preset,
        manufacturerInput.text.toString(),
        batchInput.text.toString(),
        noteInput.text.toString(),
    )
    // A null result means the repository refused the pigment. No tab switch happens, so the form
    // keeps what was typed.
    if (pigment == null) {
        activity.showMessage("颜料代码为空，或相同代码、厂家和批次的颜料已存在。")
        return
    }
    activity.showTab(MainActivity.TAB_PIGMENTS)
    activity.showMessage("已添加颜料 ${pigment.code}")
}

/**
 * Lists the pigments whose code, family and name contain the three filters, under [title]; the
 * rows follow the title in its column.
 */
internal fun MainActivity.Companion.pigmentListRefresh(
    activity: MainActivity,
    title: TextView,
    codeFilter: EditText,
    familyFilter: EditText,
    nameFilter: EditText,
) {
    // The cast assumes title sits in a LinearLayout. Any other parent type throws
    // ClassCastException.
    val list = title.parent as LinearLayout
    // Views are removed from index 1 until one child is left. This clears the previous rows and
    // keeps the title.
    while (list.childCount > 1) list.removeViewAt(1)
    // A blank filter trims to "", and contains("") is true, so a blank filter matches every
    // pigment. A pigment must pass all three filters to be listed.
    val pigments = activity.repository.pigments().filter {
        it.code.contains(codeFilter.text.trim(), ignoreCase = true) &&
            it.colorFamily.contains(familyFilter.text.trim(), ignoreCase = true) &&
            it.name.contains(nameFilter.text.trim(), ignoreCase = true)
    }
    // Points are counted once per refresh instead of once per row. A pigment with no points is
    // absent from the map and shows 0.
    val pointCounts = activity.repository.calibrationPoints().groupingBy { it.pigmentId }.eachCount()
    title.text = "颜料 ${pigments.size} 种"
    pigments.forEach { pigment ->
        val maker = listOf(pigment.manufacturer, pigment.batchNo).filter { it.isNotBlank() }.joinToString(" ")
        list.addView(
            activity.column(
                activity.label("${pigment.code}  ${pigment.name}", bold = true),
                activity.label(
                    "${pigment.colorFamily} · ${pigment.gradientPreset.label} · $maker · 灰度点 ${pointCounts[pigment.id] ?: 0} 个",
                    13f,
                ),
                activity.row(
                    activity.button("修改分类") { activity.showPigmentReclassify(pigment) },
                    activity.button("灰度点") { activity.showPigmentGrayScale(pigment) },
                    activity.button("删除") { activity.confirmPigmentDelete(pigment) },
                ),
            ),
        )
    }
}

/** The reclassify dialog: the pigment's identity is shown read-only; family and preset change. */
private fun MainActivity.showPigmentReclassify(pigment: PigmentProfile) {
    // Code, manufacturer and batch are disabled because the save handler finds the pigment again
    // by exactly these three texts.
    val codeInput = input("颜料代码", pigment.code).apply { isEnabled = false }
    val nameInput = input("颜料名称", pigment.name).apply { isEnabled = false }
    val manufacturerInput = input("厂家", pigment.manufacturer).apply { isEnabled = false }
    val batchInput = input("批次", pigment.batchNo).apply { isEnabled = false }
    val familyInput = input("色系", pigment.colorFamily)
    val gradientSpinner = spinner(listOf("选择灰度梯度") + PigmentGradientPreset.entries.map { it.label })
    // The + 1 skips the placeholder, so the current preset is preselected and saving without a
    // change keeps it.
    gradientSpinner.setSelection(PigmentGradientPreset.entries.indexOf(pigment.gradientPreset) + 1)
    // The save button gets a null listener here. pigmentReclassifyDialogShown replaces it, because
    // getButton has no button to return before the dialog is shown.
    val dialog = AlertDialog.Builder(this)
        .setTitle("修改分类")
        .setView(column(codeInput, nameInput, manufacturerInput, batchInput, familyInput, gradientSpinner))
        .setPositiveButton("保存", null)
        .setNegativeButton("取消", null)
        .create()
    // Slots for details a profile has no field for get the read-only name field and are not read.
    dialog.setOnShowListener(
        MainActivityPigmentReclassifyShowListener(
            dialog = dialog,
            nameInput = nameInput,
            gradientInput = nameInput,
            familyInput = familyInput,
            manufacturerInput = manufacturerInput,
            colorCodeInput = nameInput,
            finishInput = nameInput,
            activity = this,
            codeInput = codeInput,
            batchInput = batchInput,
            qualityInput = nameInput,
            priceInput = nameInput,
            receivedInput = nameInput,
            expiryInput = nameInput,
            gradientSpinner = gradientSpinner,
            noteInput = nameInput,
        ),
    )
    dialog.show()
}

/**
 * Makes the reclassify dialog's save button update the pigment with this code, manufacturer and
 * batch (the repository's identity of a pigment) to the family and preset entered.
 */
internal fun MainActivity.Companion.pigmentReclassifyDialogShown(
    dialog: AlertDialog,
    nameInput: EditText,
    gradientInput: EditText,
    familyInput: EditText,
    manufacturerInput: EditText,
    colorCodeInput: EditText,
    finishInput: EditText,
    activity: MainActivity,
    codeInput: EditText,
    batchInput: EditText,
    qualityInput: EditText,
    priceInput: EditText,
    receivedInput: EditText,
    expiryInput: EditText,
    gradientSpinner: Spinner,
    noteInput: EditText,
    dialogInterface: DialogInterface,
) {
    // A click listener set directly on the button stops AlertDialog's automatic dismiss, so the
    // handler closes the dialog itself at the end.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val family = familyInput.text.toString()
        val preset = PigmentGradientPreset.entries.getOrNull(gradientSpinner.selectedItemPosition - 1)
            ?: SmartMixEngine.defaultGradientPreset(family)
        // The pigment is read again from the repository with exact, case-sensitive equality on
        // code, manufacturer and batch, and the first match wins.
        val pigment = activity.repository.pigments().firstOrNull {
            it.code == codeInput.text.toString() &&
                it.manufacturer == manufacturerInput.text.toString() &&
                it.batchNo == batchInput.text.toString()
        }
        // A pigment that no longer exists and a failed update get the same message.
        if (pigment == null || !activity.repository.updatePigmentClassification(pigment.id, family, preset)) {
            activity.showMessage("该颜料已不存在。")
        } else {
            activity.showMessage("已更新 ${pigment.code} 的分类")
        }
        // Dismissal and the tab switch run on success and on failure alike.
        dialogInterface.dismiss()
        activity.showTab(MainActivity.TAB_PIGMENTS)
    }
}

/**
 * Asks before deleting. The message states that the pigment's gray-scale points are deleted with
 * it, and cancelling deletes nothing.
 */
private fun MainActivity.confirmPigmentDelete(pigment: PigmentProfile) {
    AlertDialog.Builder(this)
        .setTitle("删除颜料")
        .setMessage("删除 ${pigment.code} ${pigment.name} 及其全部灰度点？")
        .setPositiveButton("删除") { _, _ ->
            repository.deletePigment(pigment.id)
            showTab(MainActivity.TAB_PIGMENTS)
        }
        .setNegativeButton("取消", null)
        .show()
}

/** The gray-scale dialog of one pigment: its points, the full point form and the repeat point. */
private fun MainActivity.showPigmentGrayScale(pigment: PigmentProfile) {
    // The panel is created empty and kept, so renderPigmentGrayScale can rebuild it in place while
    // the dialog stays open.
    val panel = column()
    // Any way of closing the dialog runs the dismiss listener, which returns to the pigments tab.
    AlertDialog.Builder(this)
        .setTitle("${pigment.code} 灰度点")
        .setView(ScrollView(this).apply { addView(panel) })
        .setNegativeButton("关闭", null)
        .setOnDismissListener { showTab(MainActivity.TAB_PIGMENTS) }
        .show()
    // The panel is filled after show(). Its views go into the panel that is already attached to
    // the dialog.
    renderPigmentGrayScale(panel, pigment)
}

private fun MainActivity.renderPigmentGrayScale(panel: LinearLayout, pigment: PigmentProfile) {
    // Each call clears and rebuilds everything, the input form included, so it can be called again
    // after every add or delete.
    panel.removeAllViews()
    panel.setPadding(dp(16), dp(8), dp(16), 0)
    // levels decides both which repeat point is offered and which quick-fill buttons appear.
    val levels = SmartMixEngine.recommendedLevels(pigment.gradientPreset)
    val points = repository.calibrationPoints(pigment.id)
    panel.addView(sectionTitle("灰度点 ${points.size} 个", UiHelpContent.GRAY_SCALE))
    points.forEach { point ->
        val film = point.filmThicknessMicrons?.let { " · ${it.formatOcrNumber()} μm" }.orEmpty()
        val text = label(
            "${point.concentrationPercent.formatOcrNumber()}%  ${labText(point.lab)}\n" +
                "${point.basePowder} · ${point.totalBatchGrams.formatOcrNumber()} g · " +
                "${point.bakeTempC.formatOcrNumber()}℃/${point.bakeMinutes.formatOcrNumber()}min$film",
            13f,
        )
        // Width 0 with weight 1 lets the text take all the row width the delete button leaves.
        text.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        panel.addView(
            row(text, button("删除") {
                repository.deleteCalibrationPoint(point.id)
                // Rebuilds at once, so the removed point disappears and the repeat level is chosen
                // again.
                renderPigmentGrayScale(panel, pigment)
            }),
        )
    }
    // next is the first recommended level with no point at exactly that concentration, compared as
    // Doubles. For example, levels 1, 5 and 10 with points at 1 and 10 give 5.
    val next = levels.firstOrNull { level -> points.none { it.concentrationPercent == level } }
    // The repeat button is offered only when a point exists, because the repeat point copies the
    // conditions of the newest stored point.
    if (points.isNotEmpty() && next != null) {
        panel.addView(button("同条件补测 ${next.formatOcrNumber()}%") { showPigmentRepeatPoint(panel, pigment, next) })
    }

    panel.addView(label("${pigment.gradientPreset.label}：${pigment.gradientPreset.description}", 13f))
    val concentrationInput = input("浓度 %", numeric = true)
    panel.addView(
        row(*levels.map { level -> button(level.formatOcrNumber()) { concentrationInput.setText(level.formatOcrNumber()) } }.toTypedArray()),
    )
    val lInput = input("L*", numeric = true)
    val aInput = input("a*", numeric = true)
    val bInput = input("b*", numeric = true)
    val basePowderInput = input("基粉")
    val batchInput = input("总量 g", numeric = true)
    val bakeTempInput = input("烘烤温度 ℃", numeric = true)
    val bakeMinutesInput = input("烘烤时间 min", numeric = true)
    val filmInput = input("膜厚 μm（可空）", numeric = true)
    val noteInput = input("备注")
    val add = MainActivityCalibrationPointAddAction(
        this, concentrationInput, lInput, aInput, bInput, basePowderInput, batchInput, bakeTempInput,
        bakeMinutesInput, filmInput, pigment, noteInput,
    )
    panel.addView(
        column(
            concentrationInput, row(lInput, aInput, bInput), basePowderInput, batchInput, bakeTempInput,
            bakeMinutesInput, filmInput, noteInput,
            button("添加灰度点") {
                add()
                // The panel is rebuilt after every attempt, whether or not a point was added.
                renderPigmentGrayScale(panel, pigment)
            },
        ),
    )
}

/**
 * Adds a gray-scale point: concentration, L*a*b*, base powder, batch, bake temperature and time,
 * film thickness (may be blank) and note, for [pigment].
 */
internal fun MainActivity.Companion.addCalibrationPointFromForm(
    activity: MainActivity,
    concentrationInput: EditText,
    lInput: EditText,
    aInput: EditText,
    bInput: EditText,
    basePowderInput: EditText,
    batchInput: EditText,
    bakeTempInput: EditText,
    bakeMinutesInput: EditText,
    filmInput: EditText,
    pigment: PigmentProfile,
    noteInput: EditText,
) {
    // map is inline, so the return inside its lambda leaves addCalibrationPointFromForm at the
    // first blank or non-numeric field. values keeps this order: 0 is concentration, 1 to 3 are
    // L*, a* and b*, 4 is total grams, 5 is bake °C and 6 is bake minutes. Base powder and note
    // may be blank.
    val values = listOf(concentrationInput, lInput, aInput, bInput, batchInput, bakeTempInput, bakeMinutesInput).map {
        it.pigmentValue() ?: return activity.showMessage("请填写浓度、L*a*b*、总量和烘烤条件。")
    }
    // Film goes through pigmentValue on its own, so a blank or non-numeric film becomes null
    // instead of stopping the add. The device name is passed as an empty string.
    val point = activity.repository.addCalibrationPoint(
        pigment.id,
        values[0],
        LabColor(values[1], values[2], values[3]),
        basePowderInput.text.toString(),
        values[4],
        values[5],
        values[6],
        filmInput.pigmentValue(),
        "",
        noteInput.text.toString(),
    )
    // A null point is the repository's refusal, reported as a negative concentration or a total
    // that is not above 0.
    activity.showMessage(
        if (point == null) "浓度不能为负，总量须大于 0。" else "已添加 ${values[0].formatOcrNumber()}% 灰度点",
    )
}

/** The repeat point: the next recommended level measured under the newest point's conditions. */
private fun MainActivity.showPigmentRepeatPoint(panel: LinearLayout, pigment: PigmentProfile, level: Double) {
    // The level travels as the label's text. saveRepeatCalibrationPoint parses it back, so the
    // value saved is the formatted number.
    val levelText = label(level.formatOcrNumber(), bold = true)
    val lInput = input("L*", numeric = true)
    val aInput = input("a*", numeric = true)
    val bInput = input("b*", numeric = true)
    val save = MainActivityRepeatPointSaveAction(this, levelText, lInput, aInput, bInput, pigment)
    AlertDialog.Builder(this)
        .setTitle("同条件补测（浓度 %）")
        .setView(column(levelText, lInput, aInput, bInput).apply { setPadding(dp(16), dp(8), dp(16), 0) })
        .setPositiveButton("保存") { _, _ ->
            save()
            // The positive button closes the dialog even when save rejects the input, and the
            // panel is rebuilt either way.
            renderPigmentGrayScale(panel, pigment)
        }
        .setNegativeButton("取消", null)
        .show()
}

/**
 * Adds a point at the level shown in [levelText] with the L*a*b* entered, under the base powder,
 * batch, bake and film conditions of the pigment's newest point.
 */
internal fun MainActivity.Companion.saveRepeatCalibrationPoint(
    activity: MainActivity,
    levelText: TextView,
    lInput: EditText,
    aInput: EditText,
    bInput: EditText,
    pigment: PigmentProfile,
) {
    // The same inline-map early return: the first blank or non-numeric L*, a* or b* stops the save
    // with a message.
    val lab = listOf(lInput, aInput, bInput).map { it.pigmentValue() ?: return activity.showMessage("请填写 L*、a*、b*。") }
    // The newest point is the one with the largest createdAtMillis. On a tie, maxByOrNull keeps
    // the first such point. With no points there are no conditions to copy.
    val newest = activity.repository.calibrationPoints(pigment.id).maxByOrNull { it.createdAtMillis }
        ?: return activity.showMessage("请先录入一个完整的灰度点。")
    val level = levelText.text.toString().toDouble()
    // Copies base powder, total grams, bake conditions, film and device name from the newest
    // point. Only the level and L*a*b* are new, and the note is empty.
    activity.repository.addCalibrationPoint(
        pigment.id,
        level,
        LabColor(lab[0], lab[1], lab[2]),
        newest.basePowder,
        newest.totalBatchGrams,
        newest.bakeTempC,
        newest.bakeMinutes,
        newest.filmThicknessMicrons,
        newest.deviceName,
        "",
    )
    activity.showMessage("已添加 ${level.formatOcrNumber()}% 灰度点")
}

/**
 * Trims first. For example, " 12.5 " gives 12.5, while "" or "1,5" gives null.
 */
private fun EditText.pigmentValue(): Double? = text.toString().trim().toDoubleOrNull()
