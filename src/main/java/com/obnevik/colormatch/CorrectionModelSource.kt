/*
 * Correction model origins, each with a display label.
 */
package com.obnevik.colormatch

enum class CorrectionModelSource(val label: String) {
    GRAY_CALIBRATION("灰度曲线"),
    FACTORY_LEARNED("本厂历史学习"),
    BLENDED("灰度 + 本厂学习"),
}
