/*
 * Parses stored status text after trimming it, first by an exact key or label match that ignores
 * case, then by keyword checks, and falls back to LAB.
 */
package com.obnevik.colormatch

enum class FormulaStatus(val storageKey: String, val label: String) {
    LAB("lab", "实验中"),
    TRIAL("trial", "待打样"),
    PRODUCTION("production", "生产可用"),
    APPROVED("approved", "已审核"),
    RETIRED("retired", "已停用");

    companion object {
        fun fromStorage(value: String?): FormulaStatus {
            val text = value.orEmpty().trim()
            return entries.firstOrNull {
                it.storageKey.equals(text, ignoreCase = true) || it.label.equals(text, ignoreCase = true)
            } ?: when {
                text.contains("审核") || text.contains("批准") -> APPROVED
                text.contains("生产") || text.contains("正式") -> PRODUCTION
                text.contains("打样") || text.contains("试样") -> TRIAL
                text.contains("停") || text.contains("废") -> RETIRED
                else -> LAB
            }
        }
    }
}
