/*
 * Holds the help texts as internal compile-time string constants in one object, so Kotlin inlines
 * each value where it is referenced and the object keeps no state.
 */
package com.obnevik.colormatch

/**
 * 帮助按钮使用的说明文案。
 */
internal object UiHelpContent {
    const val LOCAL_WORKSPACE =
        "无需联网即可使用本机智能调色，数据只保存在这台手机。登录企业账号后，App 会切换到该企业的独立工作区并按账号权限读取数据。"

    const val INSTRUMENT_SEARCH =
        "测量条件为 SCI / D65 / 10°。连接色差仪后，按仪器测量键即可同时查询企业色卡和历史配方；未连接时也可手动输入 Lab。"

    /**
     * Tells users that L* runs from 0 to 100 and that a* and b* may be negative.
     */
    const val MANUAL_LAB =
        "没有连接色差仪时，可以输入仪器屏幕上的 L*、a*、b* 数值进行查询。L* 范围为 0–100，a* 和 b* 可输入正负数。"

    const val MATCHING_LIBRARY =
        "企业色卡按 dE*ab 显示，历史配方按生产条件兼容性和 ΔE00 单独排序。RAL 与 Pantone 只作为标准色号参考，不会混进企业配方结果。"

    /**
     * Describes removing formulas whose production conditions conflict, keeping formulas with
     * unset conditions for manual checking, then ranking by CIEDE2000.
     */
    const val PRODUCTION_FILTERS =
        "生产条件用于先排除基粉体系、户内外、纹理、光泽或用途明确冲突的历史配方，再按 CIEDE2000（ΔE00）排序。未填写条件的配方仍会保留，但需要人工确认。"

    const val HISTORICAL_FORMULAS =
        "历史配方先排除生产条件冲突，再按 CIEDE2000（ΔE00）排序。同一色号的不同客户和版本都会保留；结果卡片可点击查看完整依据。"

    const val PIGMENT_LIBRARY =
        "同一种颜色如果厂家、型号或批次不同，应分别建档。先录入本厂高频核心颜料，稳定后再逐步扩充，不需要为了数量录入低频材料。"

    const val SMART_MIX =
        "智能调色会记录修正前颜色、实际加料和修正后颜色，并按本厂真实结果积累经验。当前 Lab 模式用于闭环修正；接入可导出反射率曲线的分光测色仪后，才能启用专业光谱 K/S 初始配方和同色异谱控制。"

    const val LEARNING_HEALTH =
        "学习健康度综合可学习闭环、达标样品、灰度数据和留一验证结果。它用于判断数据是否足够稳定，不代表任何一张配方必然准确。联网只负责备份和多人共享，本地模型离线也可以继续学习。"

    const val LEARNING_METHOD =
        "一次修正尽量只调整一种主修颜料；基料体系名称保持一致；实际加多少克就记录多少克；加料后重新测量 Lab。工艺异常的记录应标记为不参与学习。"

    const val FORMULA_CORRECTION =
        "先测修正前试样，按建议实际加料后再复测，并如实记录颜料和克数。只有完整的修正前、实际加料和修正后数据才参与学习；学习阶段一轮尽量只调整一种主修颜料。"

    const val FORMULA_LIBRARY =
        "配方库可按色号、客户、颜料代码、基粉体系、工艺、标签和版本搜索。标准 Lab 完整且已审核的生产配方可参与接近历史配方排序；本机个人数据与企业共享数据相互隔离。"

    const val GRAY_SCALE =
        "同一条灰度曲线应使用同批基粉，并保持总量、膜厚、喷涂和烘烤条件一致。相同浓度可以重复测量，App 会按同浓度数据取平均。"

    /**
     * States that suggestions sort by predicted post-correction DeltaE and use more conservative
     * amounts when data is scarce.
     */
    const val CORRECTION_SUGGESTIONS =
        "建议按预测修正后的 DeltaE 排序。数据较少时会自动给出更保守的用量；一轮只调整一种主修颜料，并保持称量、混合、喷涂、膜厚和烘烤条件一致，完成后必须打板复测。"

    const val SPECTRAL_KS =
        "Lab 学习可以优化本厂修正克数，但不能解决同色异谱，也不能替代光谱初始配方。专业 K/S 需要稳定的可见光反射率曲线，以及测量几何、镜面光模式和仪器型号。"

    /**
     * Gives RAL references under D65/10° and Pantone C/U under D50/2°/M2, shown separately by
     * condition.
     */
    const val STANDARD_REFERENCES =
        "RAL 使用 D65/10° 参考值，Pantone C/U 使用 D50/2°/M2 参考值。不同测量条件分开显示，仅用于查询相近标准色号。"
}
