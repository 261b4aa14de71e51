/*
 * Computes a learning-health snapshot from pigment profiles, calibration points, correction
 * records and formulas. Correction records first pass SmartMixEngine's eligibility check. Coverage
 * ratios are then weighted into a 0–100 raw score, and that score is capped using the
 * blind-validation result from SmartMixEngine.validateFactoryLearning. The same counts drive a
 * list of prioritized coach actions, of which the snapshot keeps the top four, along with a status
 * label chosen from the capped score and the validation figures. The object holds no state, so
 * each call is independent.
 */
package com.obnevik.colormatch

import java.util.Locale

object LearningDataCoach {
    fun analyze(
        pigments: List<PigmentProfile>,
        calibrationPoints: List<PigmentCalibrationPoint>,
        correctionRecords: List<FormulaCorrectionRecord>,
        formulas: List<Formula>
    ): LearningHealthSnapshot {
        // Only records passing isLearningEligible count below. Accepted ones feed the sample
        // statistics, while overshoot share, batch completion and validation use every eligible
        // record.
        val eligible = correctionRecords.filter(SmartMixEngine::isLearningEligible)
        val accepted = eligible.filter { it.outcome == CorrectionOutcome.ACCEPTED }
        // Names are normalized before grouping, so "ab-12" and "AB 12" merge into one sample.
        // Names with no letters or digits become blank and are dropped.
        val samples = accepted
            .groupBy { normalizeSample(it.sampleName) }
            .filterKeys { it.isNotBlank() }
        // Each sample contributes its lowest round, with rounds below 1 treated as 1. For example,
        // a sample with rounds 2 and 3 contributes 2, so it does not count as a first pass.
        val firstRounds = samples.values.mapNotNull { records -> records.minOfOrNull { it.round.coerceAtLeast(1) } }
        // This is null rather than zero when there are no samples, so later checks can tell no
        // data from all-failed.
        val firstPassShare = if (firstRounds.isEmpty()) null else firstRounds.count { it <= 1 }.toDouble() / firstRounds.size
        val averageRound = if (firstRounds.isEmpty()) null else firstRounds.average()
        val overshootShare = if (eligible.isEmpty()) null else eligible.count { it.outcome == CorrectionOutcome.OVERSHOT }.toDouble() / eligible.size
        // Counts distinct concentrations per pigment, so repeated measurements at the same percent
        // add nothing.
        val calibrationCounts = calibrationPoints.groupBy { it.pigmentId }.mapValues { (_, points) ->
            points.map { it.concentrationPercent }.distinct().size
        }
        val wellCalibrated = pigments.count { (calibrationCounts[it.id] ?: 0) >= 3 }
        val calibrationCoverage = if (pigments.isEmpty()) 0.0 else wellCalibrated.toDouble() / pigments.size
        // Record and sample coverage saturate at 20 eligible records and 10 samples. For example,
        // 8 records give 0.4.
        val recordCoverage = (eligible.size / 20.0).coerceIn(0.0, 1.0)
        val sampleCoverage = (samples.size / 10.0).coerceIn(0.0, 1.0)
        val formulaCompletion = if (formulas.isEmpty()) 0.0 else {
            formulas.count { it.baseSystem.isNotBlank() && it.ratio.isNotBlank() && it.status in setOf(FormulaStatus.PRODUCTION, FormulaStatus.APPROVED) }.toDouble() / formulas.size
        }
        val batchCompletion = if (eligible.isEmpty()) 0.0 else {
            eligible.count { it.baseSystem.isNotBlank() && it.totalBatchGrams > 0 && it.deviceName.isNotBlank() }.toDouble() / eligible.size
        }
        // The weights sum to 100. For example, coverages 0.5, 0.4, 0.3, 1.0 and 0.8 give 17.5 + 10
        // + 4.5 + 15 + 8 = 55.0, which becomes 55.
        val rawScore = (
            calibrationCoverage * 35.0 +
                recordCoverage * 25.0 +
                sampleCoverage * 15.0 +
                formulaCompletion * 15.0 +
                batchCompletion * 10.0
            ).toInt().coerceIn(0, 100)
        val validation = SmartMixEngine.validateFactoryLearning(pigments, eligible)
        // The blind-test results cap the score, however complete the data is.
        val trustCap = when {
            // The prediction-count checks come first, so with fewer than 15 predictions the error
            // figures are never consulted. A missing median counts as infinite and a missing pass
            // rate as zero, and both fall into the lower caps.
            validation.predictionCount == 0 -> 69
            validation.predictionCount < 5 -> 74
            validation.predictionCount < 15 -> 84
            (validation.medianPredictionDeltaE ?: Double.POSITIVE_INFINITY) > 2.0 -> 69
            (validation.medianPredictionDeltaE ?: Double.POSITIVE_INFINITY) > 1.0 -> 79
            (validation.deltaE05PassRate ?: 0.0) < 0.5 -> 84
            (validation.deltaE05PassRate ?: 0.0) < 0.8 -> 89
            else -> 100
        }
        // For example, a raw score of 92 with 10 predictions becomes 84.
        val score = rawScore.coerceAtMost(trustCap)
        // This is stricter than the cap's top tier, because it also requires the 90th-percentile
        // error to be at most 1.0.
        val hasStableHighPrecision = validation.predictionCount >= 15 &&
            (validation.medianPredictionDeltaE ?: Double.POSITIVE_INFINITY) <= 0.5 &&
            (validation.p90PredictionDeltaE ?: Double.POSITIVE_INFINITY) <= 1.0 &&
            (validation.deltaE05PassRate ?: 0.0) >= 0.8

        val actions = mutableListOf<LearningCoachAction>()
        if (pigments.isEmpty()) {
            actions += LearningCoachAction(
                priority = 100,
                title = "先建立 10-12 种核心颜料档案",
                detail = "优先录钛白、炭黑、氧化铁红黄、酞菁蓝绿、常用有机红黄和紫；不要为了数量录低频颜料。"
            )
        } else {
            // Picks the non-effect pigment with the fewest distinct concentrations, breaking ties
            // by code. If every pigment is an effect pigment, no calibration action is added.
            pigments
                .filter { it.gradientPreset != PigmentGradientPreset.EFFECT }
                .minWithOrNull(compareBy<PigmentProfile> { calibrationCounts[it.id] ?: 0 }.thenBy { it.code })
                ?.let { pigment ->
                    val count = calibrationCounts[pigment.id] ?: 0
                    // Suggests the first recommended level not yet measured for this pigment.
                    // Levels are compared as scaled integer keys, and if all are present nothing
                    // is added.
                    SmartMixEngine.recommendedLevels(pigment.gradientPreset)
                        .firstOrNull { level -> (pigmentLevelKey(level) !in (calibrationPoints.filter { it.pigmentId == pigment.id }.map { pigmentLevelKey(it.concentrationPercent) }.toSet())) }
                        ?.let { missing ->
                            actions += LearningCoachAction(
                                priority = 90,
                                title = "补测 ${pigment.code} 的 ${formatPercent(missing)} 灰度点",
                                detail = "${pigment.name} 当前只有 $count 个不同浓度；同一基粉、膜厚和烘烤条件下补齐后，方向曲线才更可靠。"
                            )
                        }
                }
        }
        // These branches exclude each other. Overshoot is flagged at 30% or more, for example 3 of
        // 10 eligible records.
        if (eligible.isEmpty()) {
            actions += LearningCoachAction(
                priority = 85,
                title = "完成第一轮可学习闭环",
                detail = "记录目标 Lab → 试样 Lab → 单一主修颜料实际克数 → 修正后 Lab，并填写统一基料体系。"
            )
        } else if (overshootShare != null && overshootShare >= 0.30) {
            actions += LearningCoachAction(
                priority = 80,
                title = "处理偏高的加多率",
                detail = "当前约 ${(overshootShare * 100).toInt()}% 的有效轮次被标记为加多。复核称量精度、总批量和颜料批次；模型会自动降低下一次建议量。"
            )
        }
        val medianDeltaE = validation.medianPredictionDeltaE
        // The first branch needs at least one eligible record. The second treats a missing median
        // as above 1.0.
        if (validation.predictionCount < 5 && eligible.isNotEmpty()) {
            actions += LearningCoachAction(
                priority = 88,
                title = "积累至少 5 次可留一盲测闭环",
                detail = "健康分现在不会只看录入数量。每条记录会轮流隐藏，再用其余数据预测隐藏结果；不足 5 次时不宣称模型已验证精准。"
            )
        } else if (validation.predictionCount >= 5 && (medianDeltaE ?: Double.POSITIVE_INFINITY) > 1.0) {
            actions += LearningCoachAction(
                priority = 88,
                title = "先压低盲测预测误差",
                detail = "当前留一盲测中位误差为 ${String.format("%.2f", medianDeltaE)} ΔE。统一基粉体系、颜料批次、总量、膜厚、烘烤和仪器条件，再补同色区闭环。"
            )
        } else if (hasStableHighPrecision) {
            actions += LearningCoachAction(
                priority = 45,
                title = "维持高精度盲测门槛",
                detail = "当前已达到至少 15 次盲测、中位误差不高于 0.5 ΔE、80% 以上预测不高于 0.5 ΔE；继续用新批次做真正未见样本复测。"
            )
        }
        // Incomplete here means blank fields or LAB status, which is not the inverse of the
        // completion test above. A formula with another status that is neither PRODUCTION nor
        // APPROVED is neither complete nor flagged.
        val incompleteFormulas = formulas.count { it.baseSystem.isBlank() || it.ratio.isBlank() || it.status == FormulaStatus.LAB }
        if (formulas.isEmpty()) {
            actions += LearningCoachAction(
                priority = 75,
                title = "导入历史成熟配方",
                detail = "按一行一个配方导入色号、客户、基粉体系、配方明细、工艺、版本和最终 DeltaE，先把工厂经验变成可检索资产。"
            )
        } else if (incompleteFormulas > 0) {
            actions += LearningCoachAction(
                priority = 65,
                title = "补齐 $incompleteFormulas 条配方关键字段",
                detail = "优先补基粉体系、生产状态、版本和工艺。缺这些字段的历史配方只能被搜到，不能可靠参与智能推荐。"
            )
        }
        // Needs at least three samples. With that many, firstPassShare is never null, so the 1.0
        // default is not reached.
        if (samples.size >= 3 && (firstPassShare ?: 1.0) < 0.35) {
            actions += LearningCoachAction(
                priority = 55,
                title = "降低平均修正轮次",
                detail = "按客户、基粉体系和颜色区域复用最近成功配方；每次实际加料和达标结果都要回写，避免只保存最终配方。"
            )
        }
        // A fallback that keeps the action list from ever being empty.
        if (actions.isEmpty()) {
            actions += LearningCoachAction(
                priority = 30,
                title = "做批次复测和专业光谱升级准备",
                detail = "维持同板三次复测、记录颜料批次与工艺；下一阶段接入可输出反射率曲线的分光测色仪，升级到 K/S 初始配方。"
            )
        }
        // Order matters: high precision outranks any score. Below 5 predictions the cap is at most
        // 74, so scores from 45 to 74 get the awaiting-validation label before the 70 and 88 bands
        // are reached.
        val status = when {
            hasStableHighPrecision -> "已通过高精度盲测"
            score < 20 -> "数据起步"
            score < 45 -> "工厂趋势形成中"
            validation.predictionCount < 5 -> "数据完整，待盲测验证"
            score < 70 -> "本厂经验模型"
            score < 88 -> "可稳定辅助调色"
            else -> "已验证闭环模型"
        }
        // Actions are sorted by descending priority and only the first four are kept.
        return LearningHealthSnapshot(
            score, status, eligible.size, samples.size, firstPassShare, averageRound,
            overshootShare, wellCalibrated, pigments.size, validation, actions.sortedByDescending { it.priority }.take(4)
        )
    }

    /**
     * Uses Locale.ROOT so the uppercase result does not depend on the device locale.
     */
    private fun normalizeSample(value: String): String = value.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /**
     * Values under 0.1 get two decimals, so 0.05 shows as "0.05%" rather than rounding to "0.1%".
     */
    private fun formatPercent(value: Double): String = if (value < 0.1) String.format("%.2f%%", value) else String.format("%.1f%%", value)

    /**
     * Scales to a whole number so levels can be compared in a set without floating-point equality.
     * Digits past the fourth decimal are dropped.
     */
    private fun pigmentLevelKey(value: Double): Long = (value * 10_000.0).toLong()
}
