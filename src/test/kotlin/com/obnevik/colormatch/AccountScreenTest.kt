/*
 * Drives MainActivity's account tab under Robolectric against a fresh local cloud server for each
 * test, typing and clicking by visible labels through Ui and waiting on status text, toasts or the
 * cloud client's state. The private helpers build on one another: smsCode sends a code and reads
 * back the debug code the server shows, smsSignIn, register and passwordSignIn each finish only
 * once the client is logged in and a sync has completed, and createMember adds a staff account and
 * then changes its role. Every test starts from open(), and tests that switch to another tab come
 * back to the account tab before using account helpers.
 */
package com.obnevik.colormatch

import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Privacy consent, cloud account, sync, backups, members and permission requests, against the local cloud server. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    /**
     * Each test gets an empty server, so the first phone number to sign in becomes the owner
     * account, as the SMS login test asserts.
     */
    @get:Rule
    val cloud = FreshCloudServer()

    /**
     * Launches with privacy consent already given, then switches to the account tab that every
     * helper below expects.
     */
    private fun open(): MainActivity = Ui.launch().also { Ui.click(it, MainActivity.TAB_ACCOUNT) }

    /** The status line shows a finished sync (nothing to upload, or uploaded). */
    private fun synced(activity: MainActivity) =
        activity.syncStatusText.text.let { it.startsWith("同步完成") || it.startsWith("企业色卡、配方、颜料和学习数据已安全保存到云端") }

    /** Sends the SMS code and returns the debug code shown. */
    private fun smsCode(activity: MainActivity, phone: String): String {
        Ui.type(activity, "手机号", phone)
        Ui.click(activity, "发送验证码")
        // The server answers on another thread, so the debug code only appears after a wait.
        Ui.waitUntil { Ui.hasText(activity, "调试验证码：") }
        // Takes the first text that starts with the prefix and keeps everything after it as the
        // code.
        return Ui.texts(activity).first { it.startsWith("调试验证码：") }.removePrefix("调试验证码：")
    }

    private fun smsSignIn(activity: MainActivity, phone: String) {
        Ui.type(activity, "短信验证码", smsCode(activity, phone))
        Ui.click(activity, "验证码登录")
        // Waits for a finished sync as well as login, so later steps see the repository after its
        // first sync.
        Ui.waitUntil { activity.cloud.isLoggedIn && synced(activity) }
    }

    private fun register(activity: MainActivity, username: String, password: String) {
        Ui.type(activity, "手机号", "13700137000")
        Ui.type(activity, "姓名或昵称（新用户）", "李娜")
        Ui.type(activity, "登录账号", username)
        Ui.type(activity, "登录密码", password)
        Ui.type(activity, "确认密码（注册）", password)
        Ui.click(activity, "获取注册验证码")
        Ui.waitUntil { Ui.hasText(activity, "调试验证码：") }
        // Unlike smsCode, this matches any text that contains the prefix and keeps what follows
        // it.
        Ui.type(activity, "短信验证码", Ui.texts(activity).first { "调试验证码：" in it }.substringAfter("调试验证码："))
        Ui.click(activity, "完成注册")
        Ui.waitUntil { activity.cloud.isLoggedIn && synced(activity) }
    }

    private fun passwordSignIn(activity: MainActivity, username: String, password: String) {
        Ui.type(activity, "登录账号", username)
        Ui.type(activity, "登录密码", password)
        Ui.click(activity, "密码登录")
        Ui.waitUntil { activity.cloud.isLoggedIn && synced(activity) }
    }

    private fun logout(activity: MainActivity) {
        Ui.click(activity, "退出登录")
        // Sign-out counts as done only when the status line reports local mode.
        Ui.waitUntil { activity.syncStatusText.text.startsWith("当前为本地模式") }
    }

    /** Creates a staff account, which starts as 找色员, and gives it the role at [roleItem] of the role dialog. */
    private fun createMember(activity: MainActivity, username: String, name: String, password: String, roleItem: Int, role: String) {
        Ui.type(activity, "员工登录账号", username)
        Ui.type(activity, "员工姓名", name)
        Ui.type(activity, "初始密码", password)
        Ui.type(activity, "确认初始密码", password)
        Ui.click(activity, "创建员工账号")
        members(activity, "$name（$username）\n找色员 · 已启用")
        Ui.click(activity, "改角色")
        // roleItem is a position in the role dialog. In these tests 0 gives 管理员, 2 gives 内容运营员 and
        // 4 gives 配色员.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(roleItem)
        members(activity, "$name（$username）\n$role · 已启用")
    }

    /** Opens the formula F-1 from the formula tab. */
    private fun openFormula(activity: MainActivity) {
        Ui.click(activity, MainActivity.TAB_FORMULAS)
        // Picks the last TextView whose text starts with "F-1 " and clicks it.
        Ui.views(activity).filterIsInstance<TextView>().last { it.text.startsWith("F-1 ") }.performClick()
        Ui.idle()
    }

    /** The member list after an action, waiting for [text]. */
    private fun members(activity: MainActivity, text: String) = Ui.waitUntil { Ui.hasText(activity, text) }

    @Test
    fun consentDialogStoresTheAcceptedVersion() {
        // consent = false shows the consent dialog, so clicking 同意 is what writes the accepted
        // version.
        val activity = Ui.launch(consent = false)
        Ui.click(activity, "同意")
        val prefs = activity.getSharedPreferences("obnevik-privacy-consent", Context.MODE_PRIVATE)
        assertEquals("2026-08-08-v5", prefs.getString("accepted-version", ""))
    }

    @Test
    fun smsLoginWithTheDebugCodeSignsInTheFirstUserAsOwnerAndReadsTheHomeTexts() {
        val activity = open()
        smsSignIn(activity, "13800138000")
        assertTrue(Ui.hasText(activity, "本地调色企业 · 管理员 · 企业主账号"))
        Ui.waitUntil { activity.noticeText.text.contains("本地云端服务") }
    }

    @Test
    fun aWrongSmsCodeShowsTheServersMessage() {
        val activity = open()
        val code = smsCode(activity, "13800138000")
        // Always types a six-digit code that differs from the real one, so the server must reject
        // it.
        Ui.type(activity, "短信验证码", if (code == "111111") "222222" else "111111")
        Ui.click(activity, "验证码登录")
        Ui.waitUntil { Ui.latestToast() == "登录失败：验证码错误" }
        assertFalse(activity.cloud.isLoggedIn)
    }

    @Test
    fun passwordRegistrationNameAndPasswordChangeThenPasswordLogin() {
        val activity = open()
        register(activity, "lina", "secret123")
        Ui.type(activity, "姓名或昵称", "娜姐")
        Ui.click(activity, "保存姓名")
        Ui.waitUntil { Ui.hasText(activity, "娜姐（lina）") }
        Ui.type(activity, "当前密码", "secret123")
        Ui.type(activity, "新密码（至少 8 位）", "secret456")
        Ui.type(activity, "确认新密码", "secret456")
        Ui.click(activity, "修改密码")
        Ui.waitUntil { Ui.latestToast() == "登录密码已更新。" }
        logout(activity)
        passwordSignIn(activity, "lina", "secret456")
    }

    @Test
    fun manualSyncUploadsAndABackupIsRestored() {
        val activity = open()
        smsSignIn(activity, "13800138000")
        // With r as this revision, the two syncs below reach r+1 and r+2.
        val revision = activity.repository.remoteRevision
        val cards = activity.repository.enterpriseFactoryColorCount
        activity.repository.addFactoryColorCard("F-001", "米白", LabColor(90.0, 0.0, 5.0), "")
        Ui.click(activity, "立即同步")
        Ui.waitUntil { activity.repository.remoteRevision == revision + 1 && synced(activity) }
        activity.repository.addFactoryColorCard("F-002", "深灰", LabColor(30.0, 0.0, 0.0), "")
        Ui.click(activity, "立即同步")
        Ui.waitUntil { activity.repository.remoteRevision == revision + 2 && synced(activity) }
        Ui.click(activity, "云端备份")
        // Backup r+1 holds F-001 but not F-002.
        Ui.waitUntil { Ui.hasText(activity, "恢复版本 ${revision + 1}") }
        Ui.click(activity, "恢复版本 ${revision + 1}")
        // Restoring r+1 is itself saved as a new revision, r+3.
        Ui.waitUntil { activity.repository.remoteRevision == revision + 3 && synced(activity) }
        // After the restore only F-001 is left, so the count is cards + 1.
        assertEquals(cards + 1, activity.repository.enterpriseFactoryColorCount)
    }

    @Test
    fun adminCreatesAMemberChangesItsRoleDisablesItAndResetsItsPassword() {
        val activity = open()
        smsSignIn(activity, "13800138000")
        createMember(activity, "worker1", "李四", "initpass1", 4, "配色员")
        Ui.click(activity, "停用")
        members(activity, "李四（worker1）\n配色员 · 已停用")
        Ui.click(activity, "重置密码")
        Ui.type(activity, "员工新密码", "newpass12")
        Ui.type(activity, "确认员工新密码", "newpass12")
        Ui.click(activity, "重置")
        Ui.waitUntil { Ui.latestToast() == "员工登录密码已重置。企业共享数据不会受影响。" }
    }

    @Test
    fun aContentOperatorReadsTheFormulaIndexWithoutTheRatio() {
        val activity = open()
        // The formula is saved locally before sign-in, with the ratio text "R-606 钛白 40g" that the
        // owner can then see.
        activity.repository.upsertFormula(Formula("", "F-1", "", "R-606 钛白 40g", "", "v2", "", name = "象牙白"))
        smsSignIn(activity, "13800138000")
        openFormula(activity)
        assertTrue(Ui.hasText(activity, "R-606"))
        Ui.click(activity, MainActivity.TAB_ACCOUNT)
        createMember(activity, "worker1", "李四", "initpass1", 2, "内容运营员")
        logout(activity)
        // The new member signs in with its initial password on the same device.
        passwordSignIn(activity, "worker1", "initpass1")
        openFormula(activity)
        assertTrue(Ui.hasText(activity, "版本：v2"))
        // The content operator sees the version line but not the ratio.
        assertFalse(Ui.hasText(activity, "R-606"))
    }

    @Test
    fun ownerTransfersTheOwnerAccountToAnotherAdmin() {
        val activity = open()
        register(activity, "boss", "bosspass1")
        createMember(activity, "deputy", "副手", "deputypass1", 0, "管理员")
        Ui.click(activity, "交接主账号")
        Ui.type(activity, "当前主账号密码", "bosspass1")
        Ui.type(activity, "输入对方登录账号以确认", "deputy")
        Ui.click(activity, "确认交接")
        // A trailing newline right after 管理员 shows the owner suffix is gone from the account line.
        Ui.waitUntil { !activity.cloud.isOwner && Ui.hasText(activity, "本地调色企业 · 管理员\n") }
    }

    @Test
    fun aSecondUserRequestsAPermissionThatTheAdminApproves() {
        val activity = open()
        smsSignIn(activity, "13800138000")
        logout(activity)
        // A second number on the same server signs in as a new, non-owner user.
        smsSignIn(activity, "13900139000")
        Ui.type(activity, "申请理由", "需要审阅配方")
        Ui.click(activity, "申请配方审阅员")
        Ui.waitUntil { Ui.hasText(activity, "配方审阅员 · 待审批") }
        logout(activity)
        smsSignIn(activity, "13800138000")
        Ui.click(activity, "权限申请")
        // The admin's request list shows the pending request that the second user filed.
        Ui.waitUntil { Ui.hasText(activity, "申请配方审阅员 · 待审批") }
        Ui.click(activity, "批准")
        Ui.waitUntil { Ui.hasText(activity, "申请配方审阅员 · 已批准") }
    }

    @Test
    fun accountDeleteSignsOutAndTheServerForgetsTheUser() {
        val activity = open()
        smsSignIn(activity, "13800138000")
        Ui.click(activity, "注销账号")
        Ui.click(activity, "确认注销")
        Ui.waitUntil { Ui.latestToast() == "账号及该账号的个人测色记录已删除。" }
        assertFalse(activity.cloud.isLoggedIn)
        // Signing in again with the same number registers a new user, because the server no longer
        // knows it.
        smsSignIn(activity, "13800138000")
        assertTrue(Ui.latestToast()!!.startsWith("注册成功"))
    }
}
