/*
 * Drives the pigment tab. It fills and adds a starter pigment and refuses a duplicate,
 * reclassifies and deletes a pigment, and adds gray-scale points, repeating one under the same
 * conditions and then deleting one. Pigments the later tests need are added through the repository
 * before the tab opens. Spinners are picked by position among all spinners on screen, so adding or
 * reordering spinners on the tab changes which one a test sets.
 */
package com.obnevik.colormatch

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pigment library and its gray-scale points, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class PigmentScreenTest {
    private fun spinners(activity: MainActivity) = Ui.views(activity).filterIsInstance<Spinner>()

    @Test
    fun starterFamilyPicksTheGradientPresetAndADuplicateIsRefused() {
        val activity = Ui.launch()
        Ui.click(activity, MainActivity.TAB_PIGMENTS)
        Ui.click(activity, "填入 高色素炭黑")
        // The second spinner holds the preset, and its position is ordinal + 1 because position 0
        // comes before the presets.
        assertEquals(PigmentGradientPreset.BLACK.ordinal + 1, spinners(activity)[1].selectedItemPosition)
        Ui.type(activity, "颜料代码", "c-01")
        Ui.click(activity, "添加颜料")
        // The code was typed in lower case but is shown as C-01.
        assertTrue(Ui.hasText(activity, "C-01  高色素炭黑"))
        assertTrue(Ui.hasText(activity, "黑色 · 炭黑/超高着色力"))
        // The same code in upper case, with the same empty maker and lot, must be refused as a
        // duplicate.
        Ui.type(activity, "颜料代码", "C-01")
        Ui.click(activity, "添加颜料")
        assertEquals("颜料代码为空，或相同代码、厂家和批次的颜料已存在。", Ui.latestToast())
        assertEquals(1, activity.repository.pigments().size)
    }

    @Test
    fun reclassifyThenDeleteThePigment() {
        val activity = Ui.launch()
        activity.repository.addPigment("Y-42", "氧化铁黄", "", PigmentGradientPreset.ORGANIC, "", "", "")
        Ui.click(activity, MainActivity.TAB_PIGMENTS)
        Ui.click(activity, "修改分类")
        Ui.type(activity, "色系", "黄色-无机")
        // The last spinner chooses INORGANIC, again offset by one.
        spinners(activity).last().setSelection(PigmentGradientPreset.INORGANIC.ordinal + 1)
        Ui.click(activity, "保存")
        assertTrue(Ui.hasText(activity, "黄色-无机 · 无机彩色/中低着色力"))
        Ui.click(activity, "删除")
        // Two clicks on 删除 are needed before the pigment is gone.
        Ui.click(activity, "删除")
        assertTrue(Ui.hasText(activity, "颜料 0 种"))
        assertTrue(activity.repository.pigments().isEmpty())
    }

    @Test
    fun grayScalePointIsAddedRepeatedUnderTheSameConditionsListedAndDeleted() {
        val activity = Ui.launch()
        activity.repository.addPigment("B-15", "酞菁蓝", "蓝色", PigmentGradientPreset.ORGANIC, "", "", "")
        Ui.click(activity, MainActivity.TAB_PIGMENTS)
        Ui.click(activity, "灰度点")
        Ui.click(activity, "0.05")
        mapOf("L*" to "60", "a*" to "-10", "b*" to "-30", "总量 g" to "100", "烘烤温度 ℃" to "200", "烘烤时间 min" to "10")
            .forEach { (hint, value) -> Ui.type(activity, hint, value) }
        Ui.click(activity, "添加灰度点")
        assertTrue(Ui.hasText(activity, "0.05%  L* 60.00  a* -10.00  b* -30.00"))
        // Only L*, a* and b* are typed for the 0.1% point, yet both points end up with a 100 g
        // total, so the other conditions are carried over.
        Ui.click(activity, "同条件补测 0.1%")
        listOf("L*" to "55", "a*" to "-12", "b*" to "-36").forEach { (hint, value) -> Ui.type(activity, hint, value) }
        Ui.click(activity, "保存")
        assertTrue(Ui.hasText(activity, "灰度点 2 个"))
        assertEquals(listOf(100.0, 100.0), activity.repository.calibrationPoints().map { it.totalBatchGrams })
        Ui.click(activity, "删除")
        assertTrue(Ui.hasText(activity, "灰度点 1 个"))
        // The point left is the 0.05 one, so the click removed the 0.1% point.
        assertEquals(listOf(0.05), activity.repository.calibrationPoints().map { it.concentrationPercent })
    }
}
