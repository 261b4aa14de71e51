/*
 * Handles the two ways formulas enter the library: pasted CSV text parsed by FormulaImporter and
 * merged into the repository, and a picked photo. The photo goes through ocrEngine,
 * FormulaOcrParser and an editable review dialog. The dialog's save handler is installed in
 * formulaOcrReviewDialogShown, which MainActivityFormulaOcrReviewShowListener calls once the
 * dialog is shown. That handler checks the edited rows and colour number, rescales the rows to
 * 1000 g and tags the formula with its number, date and pigment families. It also copies the
 * picture into filesDir as evidence named by its SHA-256 hash before calling upsertFormula.
 */
package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import java.io.File
import java.net.URLConnection
import java.security.MessageDigest
import java.util.Locale

/**
 * Formula CSV or text import: the pasted text is parsed, its totals, skipped rows and errors are
 * shown, and the formulas it gives are merged into the library.
 */
internal fun MainActivity.showFormulaImport() {
    // The import screen replaces everything in content, so the back button is the way out to the
    // formula tab.
    content.removeAllViews()
    val textInput = input(FormulaImporter.EXAMPLE_CSV).apply {
        // Here inputType is assigned outright rather than OR-ed in, making the field plain
        // multi-line text.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 6
        gravity = Gravity.TOP
    }
    val resultText = label("", 13f)
    content.addView(button("返回配方库") { showTab(MainActivity.TAB_FORMULAS) })
    content.addView(sectionTitle("导入配方 CSV", UiHelpContent.FORMULA_LIBRARY))
    content.addView(label("第一行是表头，必须有色号（colorNo）和配方明细（ratio）两列；逗号、分号或制表符分隔。格式见输入框里的示例。", 13f))
    content.addView(textInput)
    content.addView(button("解析并导入") {
        val result = FormulaImporter.parse(textInput.text.toString())
        // Only result.formulas reach mergeFormulas. Its return value is reported as the library's
        // size after the merge.
        val total = repository.mergeFormulas(result.formulas)
        // Example: 12 rows with 10 formulas and 2 skipped give two summary lines, followed by
        // every parser error on its own line.
        val lines = listOf(
            "共 ${result.totalRows} 行，导入 ${result.formulas.size} 个配方，跳过 ${result.skippedRows} 行。",
            "配方库现有 $total 个配方。",
        ) + result.errors
        resultText.text = lines.joinToString("\n")
    })
    content.addView(resultText)
}

/** Photo import: the picked image is recognised, parsed and shown for review; failures as a message. */
internal fun MainActivity.pickFormulaPhoto() {
    // The flow runs in three steps: pickImage supplies the uri, recognize reports back through a
    // callback, and that callback hops to the UI thread before touching any views.
    pickImage { uri ->
        showMessage("正在识别配方单图片…")
        ocrEngine.recognize(uri) { result ->
            runOnUiThread {
                // On success the raw scan is parsed into a draft for review. On failure the
                // exception message is shown, or a fixed text when the exception has none.
                result.onSuccess { scan -> showFormulaOcrReview(uri, FormulaOcrParser.parse(scan)) }
                    .onFailure { showMessage(it.message ?: "图片识别失败") }
            }
        }
    }
}

private fun MainActivity.showFormulaOcrReview(uri: Uri, draft: FormulaOcrDraft) {
    val formulaNoInput = input("配方编码", draft.formulaNo)
    val customerInput = input("客户", draft.customer)
    val reviewedCheck = CheckBox(this).apply { text = "已对照原图逐行核对" }
    val vendorInput = input("粉末供应商", draft.powderVendor)
    // Blank recognised fields fall back to other draft fields: the colour number to the product
    // name, the name to the powder product name, and below that the version to "v1".
    val colorNoInput = input("色号", draft.colorNo.ifBlank { draft.productName })
    val nameInput = input("名称", draft.formulaName.ifBlank { draft.powderProductName })
    val processInput = input("工艺", draft.processNote)
    val baseInput = input("基粉体系", draft.baseSystem)
    val quantityInput = input("生产数量", draft.reportedProductionQuantity)
    val versionInput = input("版次", draft.version.ifBlank { "v1" })
    val dateInput = input("生效日期", draft.effectiveDate)
    // Pre-filled with the draft's rows in pipe-separated form. Save parses this edited text, not
    // draft.ingredients, so the user's corrections decide the stored ingredients.
    val rowsInput = input("物料编码 | 子件名称 | 规格型号 | 用量 | 单位", draft.editableIngredientText()).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 4
        gravity = Gravity.TOP
    }
    // Families are worked out once, from the rows as recognised; later edits in the rows field do
    // not change the tags they add.
    val families = recipeFamilies(draft)
    // Confidence is turned into a truncated percentage, so 0.876 is shown as 87%.
    val notes = listOf("识别可信度 ${(draft.confidence * 100).toInt()}%") + draft.warnings
    val form = column(
        label(notes.joinToString("\n"), 13f),
        label("识别原文：\n${draft.rawText}", 12f),
        colorNoInput, nameInput, formulaNoInput, customerInput, vendorInput, baseInput, processInput,
        quantityInput, versionInput, dateInput,
        label("原料行（每行：物料编码 | 子件名称 | 规格型号 | 用量 | 单位），保存时换算为 1 kg", 13f),
        rowsInput, reviewedCheck,
    )
    form.setPadding(dp(16), dp(8), dp(16), 0)
    // Both buttons get null listeners here. The positive button's real handler is attached when
    // the dialog is shown, so an invalid entry can keep the dialog open.
    val dialog = AlertDialog.Builder(this)
        .setTitle("核对识别结果")
        .setView(ScrollView(this).apply { addView(form) })
        .setPositiveButton("保存配方", null)
        .setNegativeButton("取消", null)
        .create()
    dialog.setOnShowListener(
        MainActivityFormulaOcrReviewShowListener(
            dialog, formulaNoInput, customerInput, reviewedCheck, this, draft, vendorInput, colorNoInput,
            nameInput, processInput, baseInput, quantityInput, versionInput, dateInput, rowsInput, families, uri,
        ),
    )
    dialog.show()
}

/**
 * The "保存配方" button of the review dialog: the reviewed rows are parsed and rescaled to exactly
 * 1 kg, and the formula is stored with the picture as its evidence. A bad row keeps the dialog
 * open with its message.
 */
internal fun MainActivity.Companion.formulaOcrReviewDialogShown(
    dialog: AlertDialog,
    formulaNoInput: EditText,
    customerInput: EditText,
    reviewedCheck: CheckBox,
    activity: MainActivity,
    draft: FormulaOcrDraft,
    vendorInput: EditText,
    colorNoInput: EditText,
    nameInput: EditText,
    processInput: EditText,
    baseInput: EditText,
    quantityInput: EditText,
    versionInput: EditText,
    dateInput: EditText,
    rowsInput: EditText,
    families: List<PigmentFamily>,
    uri: Uri,
    dialogInterface: DialogInterface,
) {
    // Replacing the button's click listener removes the dialog's automatic dismiss. Only the
    // explicit dismiss after a successful save closes it.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        fun EditText.value() = text.toString().trim()
        // Rows are validated before the colour number, so a row format error is reported first;
        // return@setOnClickListener leaves the dialog open for correction.
        val rows = FormulaOcrParser.parseReviewedIngredients(rowsInput.value()).getOrElse {
            activity.showMessage(it.message ?: "原料行格式错误")
            return@setOnClickListener
        }
        if (colorNoInput.value().isBlank()) {
            activity.showMessage("请填写色号")
            return@setOnClickListener
        }
        // The rescaled rows become the stored ingredients, while total keeps the original gram
        // sum.
        val scaled = FormulaOcrParser.rescaleReviewedRowsToExactlyOneKilogram(rows)
        val total = FormulaOcrParser.originalTotalGrams(rows)
        val reviewed = reviewedCheck.isChecked
        // The ratio text lists each rescaled row as its non-blank code, name and specification,
        // then the amount formatted by formatOcrNumber with "g"; rows are joined by " / ".
        // normalizationFactor is 1000 / total, so rows that sum to 25,000 g give 0.04. The tags
        // are the formula number, the date and the family labels, with blanks dropped. The
        // reviewed check sets both the review status and the evidence reviewer fields.
        val formula = Formula(
            id = "",
            colorNo = colorNoInput.value(),
            powderVendor = vendorInput.value().ifBlank { "未填写" },
            ratio = scaled.joinToString(" / ") { item ->
                listOf(item.code, item.name, item.specification).filter { it.isNotBlank() }.joinToString(" ") +
                    " ${item.amount.formatOcrNumber()}g"
            },
            processNote = processInput.value(),
            version = versionInput.value(),
            customer = customerInput.value(),
            name = nameInput.value(),
            baseSystem = baseInput.value(),
            tags = (listOf(formulaNoInput.value(), dateInput.value()) + families.map { it.label }).filter { it.isNotBlank() },
            ingredients = scaled,
            source = "拍照导入",
            originalBatchGrams = total,
            reportedProductionQuantity = quantityInput.value(),
            normalizedBatchGrams = 1000.0,
            normalizationFactor = 1000.0 / total,
            originalRatio = rowsInput.value(),
            reviewStatus = if (reviewed) FormulaReviewStatus.VERIFIED else FormulaReviewStatus.REVIEW_REQUIRED,
            importWarnings = draft.warnings,
            evidence = activity.storeFormulaEvidence(uri, draft, reviewed),
        )
        // The shown message and the detail page use the copy that upsertFormula returns, not the
        // locally built formula with its blank id.
        val stored = activity.repository.upsertFormula(formula)
        dialogInterface.dismiss()
        activity.showMessage("已导入配方 ${stored.colorNo}：${scaled.size} 行原料，已换算为 1 kg")
        activity.showFormulaDetail(stored)
    }
}

/** The colour families of the library pigments that the recognised rows name by code. */
private fun MainActivity.recipeFamilies(draft: FormulaOcrDraft): List<PigmentFamily> {
    // Codes are upper-cased with Locale.ROOT on both sides, so "r-606" in a recognised row matches
    // a library pigment coded "R-606".
    val codes = draft.ingredients.map { it.code.uppercase(Locale.ROOT) }.toSet()
    val labels = repository.pigments().filter { it.code.uppercase(Locale.ROOT) in codes }.map { it.colorFamily }.toSet()
    // Filtering PigmentFamily.entries yields each family at most once, in enum order, whatever
    // order the rows list them in.
    return PigmentFamily.entries.filter { it.label in labels }
}

/** Copies the picture into the app's files and describes it; null when it can't be read. */
private fun MainActivity.storeFormulaEvidence(uri: Uri, draft: FormulaOcrDraft, reviewed: Boolean): FormulaEvidence? {
    // A thrown exception while opening or reading, or a null stream, returns null before any file
    // is written; the formula is then saved without evidence.
    val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
    // The hash is written as lowercase hex, 64 characters long. Identical pictures therefore map
    // to the same file path, and the evidence id uses the first 32 characters.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    // lastPathSegment can still contain '/', so only the part after the last one is kept; a blank
    // name falls back to "formula.jpg".
    val fileName = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "formula.jpg" }
    // The MIME type is resolved in order: the content resolver, then a guess from the file name,
    // then "image/jpeg". Its subtype becomes the extension, so "image/png" is saved as ".png".
    val mimeType = contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(fileName) ?: "image/jpeg"
    val relativePath = "formula-evidence/$sha256.${mimeType.substringAfter('/')}"
    // mkdirs creates the formula-evidence folder on first use; writing the same hash again
    // overwrites that file with identical bytes.
    File(filesDir, relativePath).apply { parentFile?.mkdirs() }.writeBytes(bytes)
    // A single timestamp serves as both import and review time, and the review time stays 0 when
    // the rows were not confirmed as checked.
    val now = System.currentTimeMillis()
    return FormulaEvidence(
        id = "evidence-${sha256.take(32)}",
        localRelativePath = relativePath,
        sha256 = sha256,
        originalFileName = fileName,
        mimeType = mimeType,
        byteSize = bytes.size.toLong(),
        rawOcrText = draft.rawText,
        ocrEngine = "ML Kit 中文文字识别",
        ocrConfidence = draft.confidence,
        importedAtMillis = now,
        reviewedAtMillis = if (reviewed) now else 0L,
        importedBy = cloud.displayName,
        reviewedBy = if (reviewed) cloud.displayName else "",
    )
}
