/*
 * Provides the signed-in account's team screen. Accounts that may manage members get member
 * listing, creation, role and enable changes, password resets, owner hand-over and review of
 * permission requests. Other accounts get a form to request a formula role and view their own
 * request. Every change goes through cloud. Members are created, changed and reset with a
 * cloudReply callback that reloads the member list, and the list loaders redraw their panels on
 * the UI thread.
 */
package com.obnevik.colormatch

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout

/** The roles an admin may give a new member (CloudBackendClient.createMember accepts no other). */
private val NEW_MEMBER_ROLES = listOf("viewer", "content_operator", "auditor", "colorist")
/**
 * Lists "admin" first, followed by the new-member roles. Because this order matches the role
 * dialog's items, the clicked index maps straight back to a role.
 */
private val MEMBER_ROLES = listOf("admin") + NEW_MEMBER_ROLES

/**
 * Under the signed-in account: members and the permission requests to review for admins; the
 * formula permission request for the others.
 */
internal fun MainActivity.showMembersAndRequests() {
    if (cloud.canManageMembers) showMembers() else showPermissionRequest()
}

private fun MainActivity.showMembers() {
    val members = column()
    val requests = column()
    val username = input("员工登录账号")
    val name = input("员工姓名")
    val phone = input("员工手机号（可留空）")
    val password = passwordInput("初始密码")
    val confirmation = passwordInput("确认初始密码")
    // The spinner is built from NEW_MEMBER_ROLES in the same order, so selectedItemPosition
    // indexes that list directly when the member is created.
    val role = spinner(NEW_MEMBER_ROLES.map(::cloudRoleLabel))
    content.addView(sectionTitle("成员与权限"))
    content.addView(row(button("读取成员") { loadMembers(members) }, button("权限申请") { loadPermissionRequests(requests) }))
    content.addView(members)
    content.addView(requests)
    content.addView(
        column(
            label("新建员工账号", bold = true),
            username,
            name,
            phone,
            password,
            confirmation,
            role,
            button("创建员工账号") {
                // The field values are sent untrimmed, with both the password and its
                // confirmation. A successful reply reloads the member list.
                cloud.createMember(
                    username.text.toString(),
                    name.text.toString(),
                    phone.text.toString(),
                    password.text.toString(),
                    confirmation.text.toString(),
                    NEW_MEMBER_ROLES[role.selectedItemPosition],
                    cloudReply { loadMembers(members) },
                )
            },
        ),
    )
}

private fun MainActivity.loadMembers(panel: LinearLayout) {
    // Each result replaces the panel's contents. Its message is shown above one view per member.
    cloud.listMembers { result ->
        runOnUiThread {
            panel.removeAllViews()
            panel.addView(label(result.message, 13f))
            result.items.forEach { member -> panel.addView(memberView(member, panel)) }
        }
    }
}

private fun MainActivity.memberView(member: CloudMember, panel: LinearLayout): View {
    // listOfNotNull drops the owner tag for non-owners, so an enabled colorist shows two parts and
    // the owner shows three.
    val state = listOfNotNull(
        cloudRoleLabel(member.role),
        if (member.enabled) "已启用" else "已停用",
        "企业主账号".takeIf { member.isOwner },
    ).joinToString(" · ")
    val actions = row(
        button("改角色") {
            AlertDialog.Builder(this)
                .setTitle("修改 ${member.displayName} 的角色")
                .setItems(MEMBER_ROLES.map(::cloudRoleLabel).toTypedArray()) { _, which ->
                    cloud.updateMember(member.id, role = MEMBER_ROLES[which], callback = cloudReply { loadMembers(panel) })
                }
                .setNegativeButton("取消", null)
                .show()
        },
        button(if (member.enabled) "停用" else "启用") {
            // Flips the member's current enabled state, then reloads the same panel so the button
            // label follows the new state.
            cloud.updateMember(member.id, enabled = !member.enabled, callback = cloudReply { loadMembers(panel) })
        },
        button("重置密码") { resetMemberPassword(member, panel) },
    )
    // The hand-over button appears only when the signed-in account is the owner and the member is
    // an enabled admin who is not the owner.
    if (cloud.isOwner && member.role == "admin" && member.enabled && !member.isOwner) {
        actions.addView(button("交接主账号") { transferOwner(member) })
    }
    return column(label("${member.displayName}（${member.username}）\n$state"), actions)
}

private fun MainActivity.resetMemberPassword(member: CloudMember, panel: LinearLayout) {
    val password = passwordInput("员工新密码")
    val confirmation = passwordInput("确认员工新密码")
    AlertDialog.Builder(this)
        .setTitle("重置 ${member.displayName} 的密码")
        .setView(column(password, confirmation))
        .setPositiveButton("重置") { _, _ ->
            cloud.resetMemberPassword(member.id, password.text.toString(), confirmation.text.toString(), cloudReply { loadMembers(panel) })
        }
        .setNegativeButton("取消", null)
        .show()
}

private fun MainActivity.transferOwner(member: CloudMember) {
    val password = passwordInput("当前主账号密码")
    // The other account's login name is typed here and passed to transferOwner as a confirmation.
    val confirmation = input("输入对方登录账号以确认")
    AlertDialog.Builder(this)
        .setTitle("把主账号交接给 ${member.displayName}")
        .setView(column(password, confirmation))
        .setPositiveButton("确认交接") { _, _ ->
            cloud.transferOwner(member, password.text.toString(), confirmation.text.toString()) {
                showAccountReply(it.message)
            }
        }
        .setNegativeButton("取消", null)
        .show()
}

private fun MainActivity.loadPermissionRequests(panel: LinearLayout) {
    cloud.listPermissionRequests { result ->
        runOnUiThread {
            panel.removeAllViews()
            panel.addView(label(result.message, 13f))
            result.items.forEach { item ->
                panel.addView(
                    label(
                        "${item.displayName}（${item.username}）申请${cloudRoleLabel(item.requestedRole)} · " +
                            "${permissionStatusLabel(item.status)}\n理由：${item.reason}",
                    ),
                )
                // Only pending requests get approve and reject buttons. Other requests are listed
                // for reference only.
                if (item.status == "pending") {
                    panel.addView(
                        row(
                            button("批准") { reviewPermissionRequest(item, true, panel) },
                            button("驳回") { reviewPermissionRequest(item, false, panel) },
                        ),
                    )
                }
            }
        }
    }
}

private fun MainActivity.reviewPermissionRequest(item: CloudPermissionRequest, approved: Boolean, panel: LinearLayout) {
    // After each review, the message is shown and the request list is reloaded, so the reviewed
    // item loses its buttons.
    cloud.reviewPermissionRequest(item.id, approved) { result ->
        runOnUiThread {
            showMessage(result.message)
            loadPermissionRequests(panel)
        }
    }
}

private fun MainActivity.showPermissionRequest() {
    val reason = input("申请理由")
    val mine = label("", 13f)
    // The same loader runs from the "my request" button and as the reply to a new request, so the
    // status line refreshes after submitting.
    val loadMine = {
        cloud.getMyPermissionRequest { result ->
            runOnUiThread {
                val item = result.item
                // An existing request shows its role, its status and any non-blank review note. A
                // successful reply with no request says there is none yet, and a failed reply
                // shows its message.
                mine.text = when {
                    item != null ->
                        "${cloudRoleLabel(item.requestedRole)} · ${permissionStatusLabel(item.status)}" +
                            item.reviewNote.let { if (it.isBlank()) "" else "\n审批意见：$it" }

                    result.ok -> "还没有权限申请。"
                    else -> result.message
                }
            }
        }
    }
    val request = { role: String ->
        cloud.requestFormulaPermission(role, reason.text.toString(), cloudReply(loadMine))
    }
    content.addView(
        column(
            sectionTitle("配方权限申请"),
            reason,
            row(button("申请配方审阅员") { request("auditor") }, button("申请配色员") { request("colorist") }),
            button("我的申请") { loadMine() },
            mine,
        ),
    )
}

/**
 * Any status other than approved or rejected, including unknown values, is shown as pending.
 */
private fun permissionStatusLabel(status: String): String = when (status) {
    "approved" -> "已批准"
    "rejected" -> "已驳回"
    else -> "待审批"
}
