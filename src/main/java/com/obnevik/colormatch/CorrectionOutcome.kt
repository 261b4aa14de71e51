/*
 * Classifies a correction result for adaptive learning by storage key, display label and
 * learnability. INVALID and LEGACY are excluded from learning.
 */
package com.obnevik.colormatch

/** How a correction should be classified before feeding adaptive learning. */
enum class CorrectionOutcome(
    val storageKey: String,
    val label: String,
    val learnable: Boolean,
) {
    CONTINUE("continue", "继续修正", true),
    ACCEPTED("accepted", "已达到标准", true),
    OVERSHOT("overshot", "本次加多或越过目标", true),
    INVALID("invalid", "工艺异常，不参与学习", false),
    LEGACY("legacy", "旧版历史记录", false);

    companion object {
        /**
         * Matches keys case-insensitively. A null or unrecognised stored key falls back to LEGACY,
         * so it is never learned from.
         */
        fun fromStorage(value: String?): CorrectionOutcome =
            entries.firstOrNull { it.storageKey.equals(value, ignoreCase = true) }
                ?: LEGACY
    }
}
