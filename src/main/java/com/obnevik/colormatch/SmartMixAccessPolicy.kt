package com.obnevik.colormatch

/**
 * Signed out, smart mix works on this phone's own data (UiHelpContent.LOCAL_WORKSPACE). A signed-in
 * account needs its own workspace open and the right to manage formula learning: the capability
 * "formula.learning.manage" or "formula.write", the admin or colorist role, or the owner account.
 */
object SmartMixAccessPolicy {
    fun evaluate(
        signedIn: Boolean,
        role: String,
        isOwner: Boolean,
        capabilities: Set<String>,
        activeWorkspaceId: String,
        currentWorkspaceId: String,
    ): SmartMixAccessDecision {
        if (!signedIn) {
            return SmartMixAccessDecision(true, "")
        }
        if (activeWorkspaceId != currentWorkspaceId) {
            return SmartMixAccessDecision(false, "当前数据不属于已登录账号的工作区，请重新打开后再使用智能调色。")
        }
        val permitted = isOwner ||
            role == "admin" ||
            role == "colorist" ||
            "formula.learning.manage" in capabilities ||
            "formula.write" in capabilities
        if (!permitted) {
            return SmartMixAccessDecision(false, "智能调色仅对配色员和企业管理员开放，可在账号页申请配色员权限。")
        }
        return SmartMixAccessDecision(true, "")
    }
}
