/*
 * Drives the home tab through a launched activity. It covers Lab entry with the matches and record
 * it produces, refusal of an incomplete entry, the search field, the colorimeter button, and
 * filtering of measurement records. enterLab fills the Lab dialog by its hints and submits it, so
 * each successful query also stores one measurement. The last test calls
 * HistoricalFormulaMatch.rank directly to check which past formulas it drops and how it orders and
 * labels the rest.
 */
package com.obnevik.colormatch

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home search, Lab matching, the colorimeter panel and measurement records, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private fun enterLab(activity: MainActivity, l: String, a: String, b: String, remark: String = "") {
        Ui.click(activity, "输入 Lab")
        Ui.type(activity, "L*", l)
        Ui.type(activity, "a*", a)
        Ui.type(activity, "b*", b)
        Ui.type(activity, "备注（样品名，选填）", remark)
        Ui.click(activity, "查询")
    }

    @Test
    fun labListsFactoryMatchesWithDeltaEAndSavesTheMeasurement() {
        val activity = Ui.launch()
        enterLab(activity, "52.3", "-3.2", "14.9")
        assertTrue(Ui.hasText(activity, "企业色卡（dE*ab）"))
        // At least five result rows carrying a ΔE value are expected.
        assertTrue(Ui.texts(activity).count { "ΔE " in it } >= 5)
        assertTrue(Ui.hasText(activity, "Pantone Solid Coated"))
        assertEquals(1, activity.repository.measurementRecordCount())
    }

    @Test
    fun emptyLabFieldIsRefusedWithAMessage() {
        val activity = Ui.launch()
        // Only a* is left empty, and the refusal must leave the record count at zero.
        enterLab(activity, "52.3", "", "14.9")
        assertEquals("请完整输入 L*、a*、b* 数值。", Ui.latestToast())
        assertEquals(0, activity.repository.measurementRecordCount())
    }

    @Test
    fun homeSearchFindsAFactoryCardByColorNumberAfterTheDebounce() {
        val activity = Ui.launch()
        // Index 7 needs at least eight factory cards to exist at launch.
        val card = activity.repository.factoryColorCards[7]
        Ui.type(activity, "搜索色号、名称、客户或颜料代码", card.colorNo)
        // Result rows start with the colour number and two spaces, and no such row may exist
        // before Ui.pass(400).
        assertTrue(Ui.texts(activity).none { it.startsWith("${card.colorNo}  ") })
        Ui.pass(400)
        assertTrue(Ui.texts(activity).any { it.startsWith("${card.colorNo}  ") })
        // A field given its text before it is shown runs the action once it is shown.
        var searched = false
        // onDebouncedTextChange is called inside with(activity) because it is an extension
        // declared in the activity.
        val field = activity.input("预填").apply { with(activity) { onDebouncedTextChange(300) { searched = true } } }
        field.setText(card.colorNo)
        // The text was set while the field was detached, and the action must still run once the
        // field is attached.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(field)
        Ui.pass(400)
        assertTrue(searched)
    }

    @Test
    fun openingTheColorimeterShowsTheFailureInsteadOfCrashing() {
        val activity = Ui.launch()
        Ui.click(activity, "色差仪")
        assertTrue(Ui.hasText(activity, "色差仪模块无法启动"))
    }

    @Test
    fun recordsFilterNarrowsTheList() {
        val activity = Ui.launch()
        enterLab(activity, "52.3", "-3.2", "14.9", "样板甲")
        enterLab(activity, "80", "1", "2", "样板乙")
        Ui.click(activity, MainActivity.TAB_RECORDS)
        assertTrue(Ui.hasText(activity, "共 2 条测量记录"))
        Ui.type(activity, "样品名/备注", "乙")
        Ui.click(activity, "筛选")
        assertTrue(Ui.hasText(activity, "共 1 条测量记录"))
        Ui.type(activity, "开始日期 yyyy-MM-dd", "2999-01-01")
        Ui.click(activity, "筛选")
        assertTrue(Ui.hasText(activity, "共 0 条测量记录"))
    }

    @Test
    fun historicalFormulasDropConflictsAndRankByDeltaE00() {
        fun formula(id: String, lab: LabColor, note: String, status: FormulaStatus = FormulaStatus.PRODUCTION) =
            Formula(id, id, "", "", note, "V1", "客户", baseSystem = "聚酯", standardLab = lab, status = status)
        val measured = LabColor(50.0, 10.0, 10.0)
        val ranked = HistoricalFormulaMatch.rank(
            measured,
            listOf(
                formula("far", LabColor(55.0, 10.0, 10.0), "户外 高光"),
                formula("indoor", LabColor(50.0, 10.0, 10.5), "户内 高光"),
                formula("near", LabColor(50.5, 10.0, 10.0), ""),
                formula("trial", measured, "", FormulaStatus.TRIAL),
            ),
            FormulaCompatibilityContext(baseSystem = "聚酯", processNote = "户外"),
        )
        // Measured against (50, 10, 10), near differs by 0.5 in L* and far by 5, so near ranks
        // first. Indoor, only 0.5 off in b*, is absent, and so is the trial formula at distance 0.
        assertEquals(listOf("near", "far"), ranked.map { it.formula.id })
        // near has no note and is marked UNKNOWN, while far's note contains 户外, the process note,
        // and is marked COMPATIBLE.
        assertEquals(listOf(FormulaCompatibility.UNKNOWN, FormulaCompatibility.COMPATIBLE), ranked.map { it.compatibility })
    }
}
