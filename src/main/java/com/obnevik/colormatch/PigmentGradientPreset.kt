/*
 * Enumerates pigment strength classes, each pairing a persisted key with a display label and
 * description text; stored keys map back to entries through fromStorage.
 */
package com.obnevik.colormatch

enum class PigmentGradientPreset(
    val storageKey: String,
    val label: String,
    val description: String,
) {
    BLACK(
        storageKey = "black",
        label = "炭黑/超高着色力",
        description = "0.01%-0.25%，适合高色素炭黑",
    ),
    ORGANIC(
        storageKey = "organic",
        label = "有机彩色/高着色力",
        description = "0.05%-1.00%，适合酞菁蓝、酞菁绿、有机红黄",
    ),
    INORGANIC(
        storageKey = "inorganic",
        label = "无机彩色/中低着色力",
        description = "0.25%-4.00%，适合氧化铁红黄等",
    ),
    WHITE(
        storageKey = "white",
        label = "钛白颜料",
        description = "1%-20%，只用于钛白加入透明或固定基料的测试",
    ),
    EFFECT(
        storageKey = "effect",
        label = "金属/珠光/效果颜料",
        description = "只建档和实测，不进入普通 Lab 线性配方推荐",
    );

    companion object {
        /**
         * Matching ignores case, and a null or unrecognised value falls back to ORGANIC, so
         * "BLACK" yields BLACK while "grey" yields ORGANIC.
         */
        fun fromStorage(value: String?): PigmentGradientPreset =
            entries.firstOrNull { it.storageKey.equals(value, ignoreCase = true) } ?: ORGANIC
    }
}
