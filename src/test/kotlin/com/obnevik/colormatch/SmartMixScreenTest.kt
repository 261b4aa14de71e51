/*
 * The smart mix tab is driven through Ui on a newly launched MainActivity. Each test seeds data
 * through the repository or the form fields, clicks buttons by their exact text, and then checks
 * the visible texts or the stored correction records.
 */
package com.obnevik.colormatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The smart mix tab on this phone's own data: suggestions, correction rounds and learning health. */
@RunWith(RobolectricTestRunner::class)
class SmartMixScreenTest {
    /**
     * The activity is launched with privacy consent given, and the smart mix tab is clicked before
     * the activity is returned.
     */
    private fun open(): MainActivity = Ui.launch().also { Ui.click(it, MainActivity.TAB_SMART_MIX) }

    /**
     * The hints are the prefix followed by " L*", " a*" and " b*", so one prefix fills one Lab
     * colour group.
     */
    private fun typeLab(activity: MainActivity, prefix: String, l: String, a: String, b: String) {
        Ui.type(activity, "$prefix L*", l)
        Ui.type(activity, "$prefix a*", a)
        Ui.type(activity, "$prefix b*", b)
    }

    @Test
    fun suggestionsAppearForATrialWithGrayScaleDataAndTheMeterFailureIsShown() {
        val activity = open()
        val pigment = activity.repository.addPigment("B-15", "酞菁蓝", "蓝色", PigmentGradientPreset.ORGANIC, "", "", "")!!
        listOf(0.0 to 0.0, 1.0 to -20.0).forEach { (percent, b) ->
            activity.repository.addCalibrationPoint(pigment.id, percent, LabColor(80.0, 0.0, b), "PE", 100.0, 200.0, 10.0, null, "", "")
        }
        Ui.click(activity, "色差仪测试样")
        assertTrue(Ui.latestToast()!!.startsWith("色差仪无法启用"))
        typeLab(activity, "目标", "80", "0", "-10")
        typeLab(activity, "试样", "80", "0", "0")
        Ui.click(activity, "计算修正建议")
        assertTrue(Ui.hasText(activity, "B-15 酞菁蓝  加 0.30%"))
        assertTrue(Ui.hasText(activity, "各色系首选：蓝色 B-15 0.30%"))
    }

    @Test
    fun correctionRecordIsSavedAndTheHistoryFilters() {
        val activity = open()
        typeLab(activity, "目标", "80", "0", "-10")
        typeLab(activity, "试样", "80", "0", "0")
        typeLab(activity, "修正后", "80", "0", "-8")
        // The same three Lab groups are saved once for each sample name, so the history counts two
        // records.
        listOf("S-1", "S-2").forEach { sample ->
            Ui.type(activity, "样品名称", sample)
            Ui.click(activity, "保存修正记录")
        }
        assertTrue(Ui.hasText(activity, "修正记录 2 条"))
        assertEquals(LabColor(80.0, 0.0, -8.0), activity.repository.correctionRecords("S-1").single().afterLab)
        // "s-1" is typed in lower case while the sample was saved as "S-1", so the filter has to
        // ignore case to match.
        Ui.type(activity, "按样品筛选", "s-1")
        // The search is debounced, so 400 ms must pass on the main looper before the count
        // changes.
        Ui.pass(400)
        assertTrue(Ui.hasText(activity, "修正记录 1 条"))
        assertTrue(Ui.hasText(activity, "S-1 第 1 轮 · 继续修正"))
    }

    @Test
    fun learningHealthCardShowsScoreStageAndNextActions() {
        val activity = open()
        // With no pigments and no records, the health card shows its zero score and its first-step
        // advice.
        assertTrue(Ui.hasText(activity, "0 分 · 数据起步"))
        assertTrue(Ui.hasText(activity, "可学习 0 轮 · 达标 0 个 · 灰度 0/0 种"))
        assertTrue(Ui.hasText(activity, "• 先建立 10-12 种核心颜料档案"))
        assertTrue(Ui.hasText(activity, "留一盲测：暂无可验证的修正记录"))
    }
}
