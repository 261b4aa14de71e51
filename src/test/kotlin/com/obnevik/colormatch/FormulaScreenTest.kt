/*
 * Drives the formula tab through a launched activity. It covers CSV import, the search and status
 * filters, the filter dialog, favourites and usage counts, and the editor with versions. It also
 * covers photo import with hand-reviewed rows, the factory-code editor, and an evidence image sent
 * to a local cloud server and read back. The library helper can merge parsed CSV formulas into the
 * repository before the tab opens, so the list shows them on first display; open then clicks a row
 * by its colour number. The last test calls FormulaImporter and FormulaOcrParser directly to pin
 * the counting, validation and one-kilogram scaling the screens depend on.
 */
package com.obnevik.colormatch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Spinner
import android.widget.TextView
import com.obnevik.colormatch.cloudserver.LocalCloudServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.math.BigDecimal

/**
 * The formula tab as a user drives it (library, filter, favourite, editor, CSV and photo import,
 * factory code, evidence image), then the import and review rules it rests on.
 */
@RunWith(RobolectricTestRunner::class)
class FormulaScreenTest {
    /**
     * This is the hint of the multi-line field for reviewed rows, which takes one row per line
     * with cells split by |.
     */
    private val rowsHint = "物料编码 | 子件名称 | 规格型号 | 用量 | 单位"

    private fun library(csv: String? = null): MainActivity {
        val activity = Ui.launch()
        csv?.let { activity.repository.mergeFormulas(FormulaImporter.parse(it).formulas) }
        Ui.click(activity, MainActivity.TAB_FORMULAS)
        return activity
    }

    private fun open(activity: MainActivity, colorNo: String) {
        // A leading "★ " is stripped before matching, so a row shown with that prefix is still
        // found; when several text views match, the last one is clicked.
        Ui.views(activity).filterIsInstance<TextView>().last { it.text.removePrefix("★ ").startsWith(colorNo) }.performClick()
        Ui.idle()
    }

    @Test
    fun importsTheExampleCsvAndShowsTheCount() {
        val activity = library()
        Ui.click(activity, "导入 CSV")
        // The appended row has a colour number and no other cells, so it is expected to be
        // skipped.
        Ui.type(activity, FormulaImporter.EXAMPLE_CSV, FormulaImporter.EXAMPLE_CSV + "\nX-1,,,,,,,,,,,,,")
        Ui.click(activity, "解析并导入")
        assertTrue(Ui.hasText(activity, "共 2 行，导入 1 个配方，跳过 1 行。"))
        assertTrue(Ui.hasText(activity, "配方库现有 1 个配方。"))
        // The header counts as row 1, so the example's data row is row 2 and the appended row is
        // row 3.
        assertTrue(Ui.hasText(activity, "第 3 行：色号或配方明细为空。"))
    }

    @Test
    fun queryNarrowsAfterTheDebounceAndStatusFilters() {
        val activity = library("colorNo,ratio,status\nA-1,R-606 钛白 40g,生产可用\nB-2,C-01 炭黑 1g,实验中")
        assertTrue(Ui.hasText(activity, "共 2 个配方"))
        Ui.type(activity, "搜索色号、客户、颜料代码、基粉体系或标签", "炭黑")
        // Straight after typing, the count must still read 2; it drops to 1 only after
        // Ui.pass(400).
        assertTrue(Ui.hasText(activity, "共 2 个配方"))
        Ui.pass(400)
        assertTrue(Ui.hasText(activity, "共 1 个配方"))
        // The query is cleared first so that only the status filter narrows the list below.
        Ui.type(activity, "搜索色号、客户、颜料代码、基粉体系或标签", "")
        Ui.pass(400)
        // Spinner position 0 comes before the status entries, hence the offset of one added to the
        // ordinal.
        Ui.views(activity).filterIsInstance<Spinner>().single().setSelection(1 + FormulaStatus.PRODUCTION.ordinal)
        Ui.pass(100)
        assertTrue(Ui.hasText(activity, "共 1 个配方"))
        assertTrue(Ui.hasText(activity, "A-1"))
    }

    @Test
    fun filterDialogListsTheMatchesAndKeepsTheBase() {
        val activity = library("colorNo,ratio,baseSystem\nA-1,R-606 钛白 40g,TGIC\nB-2,C-01 炭黑 1g,HAA")
        Ui.click(activity, "筛选")
        // The base is typed in lower case against a stored TGIC, and one match is still expected.
        Ui.type(activity, "基粉体系", "tgic")
        Ui.click(activity, "筛选")
        assertTrue(Ui.hasText(activity, "符合条件的配方：1 个"))
        Ui.click(activity, "修改筛选")
        // Reopening the dialog must show the text exactly as it was typed.
        assertEquals("tgic", Ui.field(activity, "基粉体系").text.toString())
    }

    @Test
    fun favouriteAndMarkUsed() {
        val activity = library(FormulaImporter.EXAMPLE_CSV)
        open(activity, "HC-2026-001")
        assertTrue(Ui.hasText(activity, "L* 74.21"))
        assertTrue(Ui.hasText(activity, "R-606 钛白  40 g"))
        Ui.click(activity, "收藏")
        assertTrue(Ui.hasText(activity, "★ 已收藏"))
        Ui.click(activity, "标记使用")
        // One click records one use, and that count is stored on the formula in the repository.
        assertEquals("已记录使用，共 1 次", Ui.latestToast())
        assertEquals(1, activity.repository.formulas.single().usageCount)
    }

    @Test
    fun addEditAndNewVersionKeepsVersionsApart() {
        val activity = library()
        Ui.click(activity, "新增配方")
        Ui.type(activity, "色号", "N-1")
        Ui.type(activity, "配方比例，如 R-606 钛白 40g / C-01 炭黑 0.08g", "R-606 钛白 40g")
        Ui.click(activity, "保存")
        Ui.click(activity, "编辑")
        Ui.type(activity, "名称", "浅灰")
        Ui.click(activity, "保存")
        // Saving after 新版本 must add a second formula and leave the first one in place.
        Ui.click(activity, "新版本")
        assertEquals("v2", Ui.field(activity, "版本").text.toString())
        Ui.click(activity, "保存")
        val formulas = activity.repository.formulas
        assertEquals(listOf("v1", "v2"), formulas.map { it.version }.sorted())
        // Both versions carry the edited name, so the new version starts from the formula as
        // edited.
        assertTrue(formulas.all { it.colorNo == "N-1" && it.name == "浅灰" })
    }

    /**
     * Native graphics mode lets Robolectric decode the real PNG, so the sheet can be read from
     * actual pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoImportReviewsTheRowsAndStoresOneKilogram() {
        val activity = library()
        // A photo of a formula sheet: 产品名称, 型号规格 and three rows (code, name, grams).
        val file = File(activity.cacheDir, "sheet.png").apply { writeBytes(FormulaScreenTest::class.java.getResourceAsStream("/formula-sheet.png")!!.readBytes()) }
        Ui.click(activity, "拍照导入")
        // The activity started by 拍照导入 is answered directly with the file's Uri, as if a photo had
        // been picked.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Ui.waitUntil(60_000) { Ui.hasText(activity, "核对识别结果") }
        // tesseract reads the sheet; the ERP layout parser (blanked patterns) gives no rows, so the
        // dialog shows the raw text and the rows are entered by hand.
        assertTrue(Ui.hasText(activity, "CBC0123"))
        Ui.type(activity, "色号", "TIR606")
        Ui.type(activity, rowsHint, "TIR6061 | 钛白粉 | | 400 | g\nCBC0123 | 炭黑 | | 25 | g\nYLY4201 | 铁黄 | | 75 | g")
        Ui.click(activity, "保存配方")
        val formula = activity.repository.formulas.single()
        // The typed rows total 400 + 25 + 75 = 500 g, and scaling to 1 kg doubles each row to 800,
        // 50 and 150.
        assertEquals(listOf(800.0, 50.0, 150.0), formula.ingredients.map { it.amount })
        // The batch size as entered, 500 g, is kept alongside the scaled amounts.
        assertEquals(500.0, formula.originalBatchGrams, 0.0)
        // The photo becomes the formula's evidence, stored under filesDir at the evidence's
        // relative path.
        assertTrue(File(activity.filesDir, formula.evidence!!.localRelativePath).isFile)
    }

    @Test
    fun factoryCodeEditSavesTheCardNoteAndTheFormula() {
        val activity = Ui.launch()
        // The card exists before the edit, so saving changes its note instead of creating a card.
        activity.repository.addFactoryColorCard("HC-2026-001", "浅灰", LabColor(74.0, -1.0, 2.0), "旧备注")
        activity.repository.mergeFormulas(FormulaImporter.parse(FormulaImporter.EXAMPLE_CSV).formulas)
        Ui.click(activity, MainActivity.TAB_FORMULAS)
        open(activity, "HC-2026-001")
        Ui.click(activity, "工厂色号资料")
        Ui.type(activity, "工厂色卡备注", "新备注")
        Ui.type(activity, "基粉体系", "HAA")
        Ui.click(activity, "保存工厂色号资料")
        // The status line joins the colour number, the formula version, and the card name with its
        // new note.
        assertTrue(Ui.hasText(activity, "已保存。色号 HC-2026-001 · 配方 v3 · 工厂色卡：浅灰（新备注）"))
        assertEquals("新备注", activity.repository.factoryColorCards.first { it.colorNo == "HC-2026-001" }.note)
        // single() also checks that the save left exactly one formula in the repository.
        assertEquals("HAA", activity.repository.formulas.single().baseSystem)
    }

    @Test
    fun evidenceImageGoesUpAndComesBackWhereTheAccountAllows() {
        // The finally block points colormatch.api.base back at Ui.server.baseUrl, so later tests
        // reach that server again.
        Ui.server
        val server = LocalCloudServer().start()
        // The property is set before the client and activity are created, so both talk to this
        // local server.
        System.setProperty("colormatch.api.base", server.baseUrl)
        try {
            val client = CloudBackendClient(RuntimeEnvironment.getApplication())
            var start: CloudPasswordRegistrationStartResult? = null
            client.startPasswordRegistration("owner1", "店主", "13800000001", "secret123", "secret123", "") { start = it }
            Ui.waitUntil { start != null }
            var signedIn: CloudResult? = null
            // The challenge is verified with the debugCode returned by the local server, which
            // signs the account in.
            client.verifyPasswordRegistration(start!!.challengeId, start!!.debugCode) { signedIn = it }
            Ui.waitUntil { signedIn != null }
            val activity = Ui.launch()
            val bytes = byteArrayOf(1, 2, 3)
            // The image sits under filesDir at the same relative path the evidence record names.
            val file = File(activity.filesDir, "formula-evidence/a.png").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            val evidence = FormulaEvidence("ev-1", "formula-evidence/a.png", "", "a.png", "image/png", byteSize = 3)
            activity.repository.upsertFormula(Formula("", "E-1", "", "R-606 钛白 40g", "", "v1", "", evidence = evidence))
            Ui.click(activity, MainActivity.TAB_FORMULAS)
            open(activity, "E-1")
            Ui.click(activity, "上传原图到云端")
            Ui.waitUntil { Ui.hasText(activity, "已进入企业私有证据仓") }
            // Deleting the local copy means the later file check can pass only through the
            // download.
            file.delete()
            Ui.click(activity, "从云端读取原图")
            Ui.waitUntil { file.isFile }
            assertEquals(bytes.toList(), file.readBytes().toList())
        } finally {
            System.setProperty("colormatch.api.base", Ui.server.baseUrl)
            server.stop()
        }
    }

    @Test
    fun importAndReviewRules() {
        // The input is separated by semicolons, and of its four data rows only one becomes a
        // formula; each of the three skipped rows adds one error.
        val result = FormulaImporter.parse("colorNo;ratio;finalDeltaE\nA-1;R-606 40g;0.5\nA-1;R-606 41g;\n;x 1g;\nB-2;y 1g;-1")
        assertEquals(listOf(4, 3, 1), listOf(result.totalRows, result.skippedRows, result.formulas.size))
        assertEquals(3, result.errors.size)
        // A zero amount is refused, and so is a unit the parser does not accept, here 升.
        assertTrue(FormulaOcrParser.parseReviewedIngredients("A1 | 钛白 | | 0 | g").isFailure)
        assertTrue(FormulaOcrParser.parseReviewedIngredients("A1 | 钛白 | | 5 | 升").isFailure)
        // 1 KG is 1000 g, so these rows total 1002 g before scaling.
        val rows = FormulaOcrParser.parseReviewedIngredients("A1 | 钛白 | | 1 | KG\nB2 | 炭黑 | | 1 | g\nC3 | 铁红 | | 1 | g").getOrThrow()
        val scaled = FormulaOcrParser.rescaleReviewedRowsToExactlyOneKilogram(rows)
        // The BigDecimal sum is compared with compareTo, which ignores scale, so the scaled
        // amounts must add to exactly 1000; the two 1 g rows stay near 1 g and neither may fall to
        // zero.
        assertEquals(0, scaled.sumOf { BigDecimal.valueOf(it.amount) }.compareTo(BigDecimal(1000)))
        assertFalse(scaled.any { it.amount <= 0.0 })
    }
}
