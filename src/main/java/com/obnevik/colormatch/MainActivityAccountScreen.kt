package com.obnevik.colormatch

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

private const val PRIVACY_PREFS_NAME = "obnevik-privacy-consent"
private const val PRIVACY_ACCEPTED_VERSION_KEY = "accepted-version"
private const val PRIVACY_VERSION = "2026-08-08-v5"

/**
 * Runs at the end of onCreate: asks for the privacy consent while the current version is not
 * accepted, reads the enterprise's home texts when signed in, and syncs for the status line.
 */
internal fun MainActivity.onAppStarted() {
    if (!CloudSyncScheduler.hasCurrentPrivacyConsent(this)) {
        AlertDialog.Builder(this)
            .setTitle("隐私政策与用户协议")
            .setMessage(
                "登录企业账号后，App 会把手机号、账号资料、企业共享库和个人测色记录保存到彩云调色云端，" +
                    "用于多设备同步和备份。不同意也可以继续使用，数据只保存在这台手机。",
            )
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ ->
                getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PRIVACY_ACCEPTED_VERSION_KEY, PRIVACY_VERSION)
                    .apply()
                CloudSyncScheduler.enqueue(this, CloudSyncTrigger.APP_START)
            }
            .setNegativeButton("不同意") { _, _ -> showMessage("未同意隐私政策：数据只保存在这台手机，不会同步到云端。") }
            .show()
    }
    if (cloud.isLoggedIn) refreshBootstrapTexts()
    syncWithRetry()
}

/**
 * The cloud account tab: sign-in forms when signed out; the account, sync, backups, members and
 * permission requests when signed in.
 */
internal fun MainActivity.showAccount() {
    content.addView(sectionTitle("云端账号", UiHelpContent.LOCAL_WORKSPACE))
    if (cloud.isLoggedIn) {
        showSignedInAccount()
        showSyncAndBackups()
        showMembersAndRequests()
    } else {
        showSignIn()
    }
}

/** Syncs now; a failed run is handed to the durable background sync. */
internal fun MainActivity.syncWithRetry() {
    syncCoordinator.syncNow { status ->
        if (status.state == CloudSyncState.ERROR) CloudSyncScheduler.enqueue(this, CloudSyncTrigger.SYNC_FAILURE)
    }
}

/** Shows a reply of the account; the screen is redrawn, or the workspace reopened when the session ended. */
internal fun MainActivity.showAccountReply(message: String) {
    runOnUiThread {
        showMessage(message)
        if (!cloud.isLoggedIn) {
            afterAccountChange()
        } else if (currentTab == MainActivity.TAB_ACCOUNT) {
            showTab(currentTab)
        }
    }
}

internal fun MainActivity.passwordInput(hint: String): EditText =
    input(hint).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }

/** The role names of CloudBackendClient's messages. */
internal fun cloudRoleLabel(role: String): String = when (role) {
    "admin" -> "管理员"
    "content_operator" -> "内容运营员"
    "auditor" -> "配方审阅员"
    "colorist" -> "配色员"
    else -> "找色员"
}

private fun MainActivity.refreshBootstrapTexts() {
    cloud.refreshBootstrap { result -> runOnUiThread { if (result.ok) refreshHomeTexts() } }
}

/** After sign-in, sign-out or account delete: the workspace is reopened and synced. */
private fun MainActivity.afterAccountChange() {
    reopenWorkspace()
    if (cloud.isLoggedIn) {
        CloudSyncScheduler.enqueue(this, CloudSyncTrigger.SIGN_IN)
        refreshBootstrapTexts()
    }
    syncWithRetry()
}

/** A cloud reply: its message is shown on the UI thread, and [onOk] runs when it succeeded. */
internal fun MainActivity.cloudReply(onOk: () -> Unit): (CloudResult) -> Unit = { result ->
    runOnUiThread {
        showMessage(result.message)
        if (result.ok) onOk()
    }
}

private fun MainActivity.showSignIn() {
    val phone = input("手机号")
    val code = input("短信验证码")
    val name = input("姓名或昵称（新用户）")
    val invite = input("企业邀请码（可留空）")
    val codeStatus = label("", 13f)
    val username = input("登录账号")
    val password = passwordInput("登录密码")
    val confirmation = passwordInput("确认密码（注册）")
    var challengeId = ""
    content.addView(
        column(
            sectionTitle("手机号验证码登录"),
            label("新手机号验证后自动注册。", 13f),
            phone,
            name,
            invite,
            code,
            codeStatus,
            row(
                button("发送验证码") {
                    cloud.sendSmsCode(phone.text.toString(), invite.text.toString()) { result ->
                        runOnUiThread { codeStatus.text = result.message }
                    }
                },
                button("验证码登录") {
                    cloud.verifySms(
                        phone.text.toString(),
                        code.text.toString(),
                        name.text.toString(),
                        invite.text.toString(),
                        cloudReply { afterAccountChange() },
                    )
                },
            ),
            sectionTitle("账号密码"),
            label("注册时使用上方的手机号、姓名和邀请码，短信验证码填入上方。", 13f),
            username,
            password,
            confirmation,
            button("密码登录") {
                cloud.login(username.text.toString(), password.text.toString(), cloudReply { afterAccountChange() })
            },
            row(
                button("获取注册验证码") {
                    cloud.startPasswordRegistration(
                        username.text.toString(),
                        name.text.toString(),
                        phone.text.toString(),
                        password.text.toString(),
                        confirmation.text.toString(),
                        invite.text.toString(),
                    ) { result ->
                        runOnUiThread {
                            challengeId = result.challengeId
                            codeStatus.text = if (result.ok) {
                                result.message + "\n" + StorefrontUiPolicy.smsCodeStatus(result.debugCode, isDebugBuild())
                            } else {
                                result.message
                            }
                        }
                    }
                },
                button("完成注册") {
                    cloud.verifyPasswordRegistration(challengeId, code.text.toString(), cloudReply { afterAccountChange() })
                },
            ),
        ),
    )
}

private fun MainActivity.showSignedInAccount() {
    val owner = if (cloud.isOwner) " · 企业主账号" else ""
    content.addView(
        label(
            "${cloud.displayName.ifBlank { cloud.username }}（${cloud.username}）\n" +
                "${cloud.organizationName} · ${cloudRoleLabel(cloud.role)}$owner\n" +
                "手机号：${cloud.phone.ifBlank { "未绑定" }}",
        ),
    )
    content.addView(
        row(
            button("刷新账号") { cloud.refreshAccount { showAccountReply(it.message) } },
            button("退出登录") {
                cloud.logout()
                afterAccountChange()
            },
        ),
    )
    val name = input("姓名或昵称", cloud.displayName)
    content.addView(name)
    content.addView(button("保存姓名") { cloud.updateDisplayName(name.text.toString()) { showAccountReply(it.message) } })
    if (cloud.usesPasswordLogin) {
        val current = passwordInput("当前密码")
        val newPassword = passwordInput("新密码（至少 8 位）")
        val confirmation = passwordInput("确认新密码")
        content.addView(
            column(
                current,
                newPassword,
                confirmation,
                button("修改密码") {
                    cloud.changePassword(
                        current.text.toString(),
                        newPassword.text.toString(),
                        confirmation.text.toString(),
                    ) { showAccountReply(it.message) }
                },
            ),
        )
    }
    content.addView(
        button("注销账号") {
            AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("将删除云端账号及该账号的个人测色记录，且无法恢复。")
                .setPositiveButton("确认注销") { _, _ -> cloud.deleteAccount { showAccountReply(it.message) } }
                .setNegativeButton("取消", null)
                .show()
        },
    )
}

/** Manual sync (its state is the status line at the top) and the cloud backups. */
private fun MainActivity.showSyncAndBackups() {
    val backups = column()
    content.addView(sectionTitle("云端同步"))
    content.addView(row(button("立即同步") { syncWithRetry() }, button("云端备份") { loadBackups(backups) }))
    content.addView(backups)
}

private fun MainActivity.loadBackups(panel: LinearLayout) {
    cloud.listBackups { result ->
        runOnUiThread {
            panel.removeAllViews()
            panel.addView(label(result.message, 13f))
            result.items.forEach { backup ->
                panel.addView(label("版本 ${backup.revision} · ${dateTimeText(backup.updatedAt)} · ${backup.updatedBy}"))
                if (cloud.canRestoreBackups) {
                    panel.addView(button("恢复版本 ${backup.revision}") { restoreBackup(backup.revision, panel) })
                }
            }
        }
    }
}

/** Restoring makes a new cloud revision; the sync then brings it into this workspace. */
private fun MainActivity.restoreBackup(revision: Int, panel: LinearLayout) {
    cloud.restoreBackup(revision) { result ->
        runOnUiThread {
            showMessage(result.message)
            if (result.ok) {
                syncWithRetry()
                loadBackups(panel)
            }
        }
    }
}
