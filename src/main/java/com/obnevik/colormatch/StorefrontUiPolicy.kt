/*
 * Turns build type and raw status or stage strings into user-facing text, giving debug builds raw
 * detail and release builds fixed Chinese wording. The functions are stateless, and the keyword
 * matchers test substrings in branch order, so the first match wins and unmatched input gets a
 * generic message or passes through.
 */
package com.obnevik.colormatch

object StorefrontUiPolicy {
    fun showInternalTools(isDebugBuild: Boolean): Boolean = isDebugBuild

    fun visibleText(
        releaseText: String,
        debugText: String,
        isDebugBuild: Boolean
    ): String = if (isDebugBuild) debugText else releaseText

    /**
     * A debug build with a blank code still gets the release message, so an empty code is never
     * shown.
     */
    fun smsCodeStatus(debugCode: String, isDebugBuild: Boolean): String =
        if (isDebugBuild && debugCode.isNotBlank()) "调试验证码：$debugCode"
        else "短信平台已受理；若 1–2 分钟仍未收到，请检查拦截/垃圾短信，稍后再试。"

    /**
     * Debug text joins the three fields with four spaces, and a null rssi prints as a dash.
     */
    fun deviceSubtitle(
        address: String,
        transportLabel: String,
        rssi: Int?,
        isDebugBuild: Boolean
    ): String = if (isDebugBuild) "$address    $transportLabel    RSSI ${rssi ?: "-"}" else "点击连接此色差仪"

    fun bluetoothReadiness(rawMessage: String, isDebugBuild: Boolean): String {
        if (isDebugBuild) return rawMessage
        // Release builds only: a message containing both 权限 and 未开启 yields the permission text,
        // since that branch is tested first.
        return when {
            rawMessage.contains("没有可用的蓝牙") || rawMessage.contains("不支持蓝牙") -> "这台手机不支持蓝牙连接。"
            rawMessage.contains("权限") -> "请允许蓝牙权限后搜索色差仪。"
            rawMessage.contains("未开启") -> "请先打开手机蓝牙。"
            rawMessage.contains("位置信息/定位") -> "请打开手机定位服务后再搜索色差仪。"
            rawMessage.contains("已连接") -> "色差仪已连接，可以开始测量。"
            else -> "可以搜索并连接附近的色差仪。"
        }
    }

    /**
     * Unlike bluetoothReadiness, this ignores build type and maps every trimmed message to fixed
     * wording.
     */
    fun bluetoothStatus(rawMessage: String): String {
        val text = rawMessage.trim()
        return when {
            text.contains("缺少") && text.contains("权限") -> "请允许蓝牙权限后重试。"
            // Failure keywords are checked before the success and data branches, so a message
            // holding both 已连接 and 失败 reports failure.
            text.contains("失败") || text.contains("错误") || text.contains("无法") ||
                text.contains("未连接") || text.contains("尚未连接") -> "操作未完成，请检查手机蓝牙和色差仪后重试。"
            text.contains("BB 03", true) || text.contains("BB03", true) ||
                (text.contains("Lab", true) && text.contains("解析")) ||
                text.contains("收到色差仪数据") -> "已读取色差仪测量数据。"
            text.contains("连接成功") || text.contains("已连接") ->
                "色差仪已连接，请按实体测量键开始测量。"
            text.contains("正在连接") || text.contains("准备连接") -> "正在连接色差仪…"
            text.contains("测量键") || text.contains("等待") ->
                "等待测量，请将仪器贴住样板并按实体测量键。"
            else -> "色差仪状态已更新。"
        }
    }

    fun learningHealthSummary(
        learnableRounds: Int,
        acceptedSamples: Int,
        calibratedPigments: Int,
        totalPigments: Int
    ): String = "可学习 $learnableRounds 轮 · 达标 $acceptedSamples 个 · 灰度 $calibratedPigments/$totalPigments 种"

    fun matchingLibrarySummary(
        factoryColorCount: Int,
        formulaCount: Int,
        canReadFormulaIndex: Boolean
    ): String = if (canReadFormulaIndex) {
        "企业色卡 $factoryColorCount 个 · 历史配方 $formulaCount 个"
    } else {
        "企业色卡 $factoryColorCount 个 · 历史配方未授权"
    }

    fun customerFacingLearningStage(stage: String): String = when {
        // A stage containing both 高精度 and 已验证 becomes 验证良好, because the first listed keyword
        // decides.
        stage.contains("高精度") -> "验证良好"
        stage.contains("数据起步") -> "数据起步"
        stage.contains("趋势") -> "正在积累"
        stage.contains("待盲测") -> "待验证"
        stage.contains("经验模型") -> "可开始参考"
        stage.contains("稳定辅助") -> "可辅助调色"
        stage.contains("已验证") -> "已验证"
        else -> stage
    }

    fun customerFacingLearningAction(title: String): String = when {
        // Titles matching no keyword are shown unchanged.
        title.contains("可留一盲测") -> "继续积累修正记录"
        title.contains("盲测预测误差") -> "统一工艺后补测"
        title.contains("高精度盲测") -> "继续用新批次复测"
        title.contains("最少 2 个灰度") -> "补齐颜料灰度数据"
        title.contains("完整闭环") -> "完成第一轮修正记录"
        title.contains("加多率") -> "复核加料和批量数据"
        else -> title
    }
}
