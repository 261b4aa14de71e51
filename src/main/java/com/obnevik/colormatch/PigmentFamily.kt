package com.obnevik.colormatch

/**
 * The colour families a pigment is filed under: those of SmartMixEngine.starterPigments, plus the
 * metallic/pearl family that SmartMixEngine.defaultGradientPreset sends to EFFECT. label is the
 * text kept in PigmentProfile.colorFamily.
 */
enum class PigmentFamily(val label: String) {
    WHITE("白色/钛白"),
    BLACK("黑色"),
    YELLOW_INORGANIC("黄色-无机"),
    RED_INORGANIC("红色-无机"),
    YELLOW_ORGANIC("黄色-有机"),
    ORANGE("橙色"),
    RED_WARM("红色-暖相"),
    RED_COOL("红色-冷相"),
    BLUE("蓝色"),
    BLUE_RED("蓝色-红相"),
    GREEN("绿色"),
    VIOLET("紫色"),
    EFFECT("金属/珠光/效果"),
}
