package com.obnevik.colormatch

import com.obnevik.colormatch.cloudserver.LocalCloudServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The smart mix tab: its access rule, suggestions, correction rounds and learning health. */
@RunWith(RobolectricTestRunner::class)
class SmartMixScreenTest {
    private val server = LocalCloudServer().start()

    @After
    fun pointBack() {
        System.setProperty("colormatch.api.base", Ui.server.baseUrl)
        server.stop()
    }

    /** MainActivity on the smart mix tab, signed in as the owner of a fresh cloud organisation. */
    private fun openAsOwner(): MainActivity {
        Ui.server
        System.setProperty("colormatch.api.base", server.baseUrl)
        val client = CloudBackendClient(RuntimeEnvironment.getApplication())
        var start: CloudPasswordRegistrationStartResult? = null
        client.startPasswordRegistration("owner1", "店主", "13800000001", "secret123", "secret123", "") { start = it }
        Ui.waitUntil { start != null }
        var signedIn: CloudResult? = null
        client.verifyPasswordRegistration(start!!.challengeId, start!!.debugCode) { signedIn = it }
        Ui.waitUntil { signedIn != null }
        return Ui.launch().also { Ui.click(it, MainActivity.TAB_SMART_MIX) }
    }

    private fun typeLab(activity: MainActivity, prefix: String, l: String, a: String, b: String) {
        Ui.type(activity, "$prefix L*", l)
        Ui.type(activity, "$prefix a*", a)
        Ui.type(activity, "$prefix b*", b)
    }

    @Test
    fun smartMixIsClosedWithoutASignedInAccount() {
        val activity = Ui.launch()
        Ui.click(activity, MainActivity.TAB_SMART_MIX)
        assertTrue(Ui.hasText(activity, "请先登录企业账号后使用智能调色。"))
    }

    @Test
    fun suggestionsAppearForATrialWithGrayScaleDataAndTheMeterFailureIsShown() {
        val activity = openAsOwner()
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
        val activity = openAsOwner()
        typeLab(activity, "目标", "80", "0", "-10")
        typeLab(activity, "试样", "80", "0", "0")
        typeLab(activity, "修正后", "80", "0", "-8")
        listOf("S-1", "S-2").forEach { sample ->
            Ui.type(activity, "样品名称", sample)
            Ui.click(activity, "保存修正记录")
        }
        assertTrue(Ui.hasText(activity, "修正记录 2 条"))
        assertEquals(LabColor(80.0, 0.0, -8.0), activity.repository.correctionRecords("S-1").single().afterLab)
        Ui.type(activity, "按样品筛选", "s-1")
        Ui.pass(400)
        assertTrue(Ui.hasText(activity, "修正记录 1 条"))
        assertTrue(Ui.hasText(activity, "S-1 第 1 轮 · 继续修正"))
    }

    @Test
    fun learningHealthCardShowsScoreStageAndNextActions() {
        val activity = openAsOwner()
        assertTrue(Ui.hasText(activity, "0 分 · 数据起步"))
        assertTrue(Ui.hasText(activity, "可学习 0 轮 · 达标 0 个 · 灰度 0/0 种"))
        assertTrue(Ui.hasText(activity, "• 先建立 10-12 种核心颜料档案"))
        assertTrue(Ui.hasText(activity, "留一盲测：暂无可验证的修正记录"))
    }
}
