/*
 * Maps review states to storage keys and display labels; parsing compares keys ignoring case and
 * returns VERIFIED for null or unknown text.
 */
package com.obnevik.colormatch

enum class FormulaReviewStatus(val storageKey: String, val label: String) {
    REVIEW_REQUIRED("review_required", "待人工核对"),
    VERIFIED("verified", "已人工核对"),
    REJECTED("rejected", "已退回");

    companion object {
        fun fromStorage(value: String?): FormulaReviewStatus {
            return entries.firstOrNull { it.storageKey.equals(value.orEmpty(), ignoreCase = true) }
                ?: VERIFIED
        }
    }
}
