/*
 * Turns measured Lab colours into pigment addition suggestions for a trial batch that misses its
 * target colour. For each pigment, a per-percent Lab direction comes from a least-squares slope
 * over calibration points, from eligible single-addition correction records, or from a blend of
 * both. recommendAdaptiveCorrections projects the target-minus-trial error onto that direction,
 * damps the amount with safetyFactor and caps it at the pigment preset's top level.
 * buildLearningProfiles feeds both the recommender and validateFactoryLearning, which replays each
 * eligible record leave-one-out. The object keeps no mutable state, so its methods can be called
 * in any order.
 */
package com.obnevik.colormatch

import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

object SmartMixEngine {
    /**
     * Result of calibrationTrend: direction is the Lab change per one percent of pigment, and
     * levelCount is the number of distinct concentrations that were fitted.
     */
    data class CalibrationTrend(
        val direction: LabColor,
        val levelCount: Int,
        val basePowder: String,
        val confidence: Double
    )

    /**
     * One eligible record reduced to its per-percent colour change; deltaEImprovement is the
     * record's stored deltaE minus the ΔE76 from target to the after colour, so a positive value
     * means the addition moved the colour closer.
     */
    private data class LearningSample(
        val direction: LabColor,
        val outcome: CorrectionOutcome,
        val deltaEImprovement: Double,
        val trialLab: LabColor
    )

    /**
     * Pairs the direction chosen for one pigment with its source; calibration and learning are
     * kept so the suggestion can report level and event counts.
     */
    private data class DirectionModel(
        val direction: LabColor,
        val source: CorrectionModelSource,
        val confidence: Double,
        val calibration: CalibrationTrend?,
        val learning: PigmentLearningProfile?
    )

    /**
     * Twelve fixed templates; the second value is a colour family string of the kind
     * defaultGradientPreset matches by substring.
     */
    val starterPigments: List<StarterPigmentTemplate> = listOf(
        StarterPigmentTemplate("金红石钛白", "白色/钛白", "建立白底和遮盖力基准"),
        StarterPigmentTemplate("高色素炭黑", "黑色", "控制明度和深色"),
        StarterPigmentTemplate("氧化铁黄", "黄色-无机", "耐候黄、土黄和米色"),
        StarterPigmentTemplate("氧化铁红", "红色-无机", "耐候红、棕色和铁红"),
        StarterPigmentTemplate("有机黄", "黄色-有机", "鲜艳黄和黄相修正"),
        StarterPigmentTemplate("橙色颜料", "橙色", "橙色及暖相红黄过渡"),
        StarterPigmentTemplate("暖相红", "红色-暖相", "大红、橙红方向"),
        StarterPigmentTemplate("冷相红/品红", "红色-冷相", "玫红、紫红方向"),
        StarterPigmentTemplate("酞菁蓝", "蓝色", "高着色力蓝和冷相修正"),
        StarterPigmentTemplate("群青蓝", "蓝色-红相", "红相蓝、紫蓝方向"),
        StarterPigmentTemplate("酞菁绿", "绿色", "高着色力绿和青绿方向"),
        StarterPigmentTemplate("紫色颜料", "紫色", "紫色及抵消黄相")
    )

    /**
     * Five ascending percentage levels per preset; recommendAdaptiveCorrections uses the last one
     * as the addition cap, for example 0.25 for BLACK and 20.0 for WHITE.
     */
    fun recommendedLevels(preset: PigmentGradientPreset): List<Double> = when (preset) {
        PigmentGradientPreset.BLACK -> listOf(0.01, 0.03, 0.05, 0.10, 0.25)
        PigmentGradientPreset.ORGANIC -> listOf(0.05, 0.10, 0.25, 0.50, 1.00)
        PigmentGradientPreset.INORGANIC -> listOf(0.25, 0.50, 1.00, 2.00, 4.00)
        PigmentGradientPreset.WHITE -> listOf(1.0, 2.0, 5.0, 10.0, 20.0)
        PigmentGradientPreset.EFFECT -> listOf(0.5, 1.0, 2.0, 3.0, 5.0)
    }

    /**
     * Branches are tested in order, so the first matching substring wins: a family holding both
     * the black and the inorganic marker becomes BLACK, and anything unmatched, including an empty
     * string, falls to ORGANIC.
     */
    fun defaultGradientPreset(colorFamily: String): PigmentGradientPreset = when {
        colorFamily.contains("黑") -> PigmentGradientPreset.BLACK
        colorFamily.contains("无机") || colorFamily.contains("氧化铁") -> PigmentGradientPreset.INORGANIC
        colorFamily.contains("金属") || colorFamily.contains("珠光") || colorFamily.contains("效果") -> PigmentGradientPreset.EFFECT
        colorFamily.contains("酞菁") || colorFamily.contains("有机") || colorFamily.contains("群青") ||
            colorFamily.contains("蓝") || colorFamily.contains("绿") || colorFamily.contains("红") ||
            colorFamily.contains("黄") || colorFamily.contains("橙") || colorFamily.contains("紫") -> PigmentGradientPreset.ORGANIC
        // Reached only when none of the earlier substrings appears, so a white family that also
        // names a listed hue becomes ORGANIC.
        colorFamily.contains("白") || colorFamily.contains("钛白") -> PigmentGradientPreset.WHITE
        else -> PigmentGradientPreset.ORGANIC
    }

    /**
     * With no learning records and a blank base system, buildLearningProfiles yields nothing, so
     * every suggestion comes from calibration alone, using the calibration group with the most
     * distinct levels.
     */
    fun recommendCorrections(
        target: LabColor,
        trial: LabColor,
        pigments: List<PigmentProfile>,
        points: List<PigmentCalibrationPoint>,
        limit: Int = 5
    ): List<PigmentCorrectionSuggestion> = recommendAdaptiveCorrections(
        target = target,
        trial = trial,
        pigments = pigments,
        points = points,
        learningRecords = emptyList(),
        baseSystem = "",
        limit = limit
    )

    /**
     * Correction engine:
     *
     * 1. build a direction per pigment from the gray calibration slope, the factory learning profile,
     *    or a blend of both weighted by the number of learning events;
     * 2. project the Lab error onto that direction to get the ideal percentage;
     * 3. damp it with a safety factor derived from learning history and overshoots,
     *    capped at the highest recommended level of the pigment's preset;
     * 4. rank by predicted ΔE76, then confidence, then direction score.
     */
    fun recommendAdaptiveCorrections(
        target: LabColor,
        trial: LabColor,
        pigments: List<PigmentProfile>,
        points: List<PigmentCalibrationPoint>,
        learningRecords: List<FormulaCorrectionRecord>,
        baseSystem: String,
        limit: Int = 5
    ): List<PigmentCorrectionSuggestion> {
        // The residual is the Lab step still needed; below a length of 0.01 the trial counts as
        // matched and no suggestion is made.
        val residual = subtract(target, trial)
        val residualLength = vectorLength(residual)
        if (residualLength < 0.01) return emptyList()

        // Profiles are built with the trial as query colour, so records made near this trial weigh
        // more; a repeated pigment id keeps its last profile.
        val learningByPigment = buildLearningProfiles(pigments, learningRecords, baseSystem, trial)
            .associateBy { it.pigment.id }

        return pigments
            .mapNotNull { pigment ->
                if (pigment.gradientPreset == PigmentGradientPreset.EFFECT) return@mapNotNull null
                val calibration = calibrationTrend(pigment, points, baseSystem)
                val learning = learningByPigment[pigment.id]
                if (calibration == null && learning == null) return@mapNotNull null

                val model = when {
                    calibration != null && learning != null -> {
                        // The learning weight grows with events: 1 event gives 0.25, 3 give 0.5, 9
                        // give 0.75, and from 17 events on it stays at the 0.85 cap. Confidence is
                        // blended with the same weight.
                        val learningWeight = (learning.eventCount / (learning.eventCount + 3.0))
                            .coerceIn(0.25, 0.85)
                        DirectionModel(
                            direction = blend(calibration.direction, learning.directionPerPercent, learningWeight),
                            source = CorrectionModelSource.BLENDED,
                            confidence = (calibration.confidence * (1.0 - learningWeight) + learning.confidence * learningWeight)
                                .coerceIn(0.0, 0.95),
                            calibration = calibration,
                            learning = learning
                        )
                    }
                    learning != null -> DirectionModel(
                        direction = learning.directionPerPercent,
                        source = CorrectionModelSource.FACTORY_LEARNED,
                        confidence = learning.confidence,
                        calibration = null,
                        learning = learning
                    )
                    else -> DirectionModel(
                        direction = requireNotNull(calibration).direction,
                        source = CorrectionModelSource.GRAY_CALIBRATION,
                        confidence = calibration.confidence,
                        calibration = calibration,
                        learning = null
                    )
                }

                // ideal is the least-squares amount t that minimises the length of residual minus
                // t times the direction; score is the cosine between the two vectors. Example:
                // residual (0, 2, 0) and direction (0, 0.5, 0) give ideal 4 and score 1.
                val directionNormSquared = dot(model.direction, model.direction)
                val ideal = dot(residual, model.direction) / directionNormSquared
                val score = dot(residual, model.direction) / (sqrt(directionNormSquared) * residualLength)
                // The norm check rejects near-zero directions whatever the divisions above
                // produced; the other checks drop pigments that would need a negative amount and
                // directions more than about 87 degrees away from the residual.
                if (directionNormSquared < 1.0e-6 || ideal <= 0.0 || score <= 0.05) return@mapNotNull null

                val safetyFactor = safetyFactor(model.learning, model.source)
                val max = recommendedLevels(pigment.gradientPreset).last()
                // Example: ideal 4 with safety factor 0.6 under the BLACK cap of 0.25 gives 0.25;
                // tiny positive products are raised to 0.0001.
                val additionPercent = (ideal * safetyFactor).coerceIn(0.0001, max)
                // The prediction assumes a linear response along the model direction, and ranking
                // relies on its ΔE76 to the target.
                val predictedLab = add(trial, scale(model.direction, additionPercent))

                // Arguments are positional, so their order follows the PigmentCorrectionSuggestion
                // constructor; the clamp keeps rounding from pushing the cosine past ±1.
                PigmentCorrectionSuggestion(
                    pigment,
                    model.direction,
                    additionPercent,
                    score.coerceIn(-1.0, 1.0),
                    model.calibration?.levelCount ?: 0,
                    model.calibration?.basePowder ?: "",
                    model.learning?.eventCount ?: 0,
                    model.confidence,
                    model.source,
                    predictedLab,
                    ColorMatcher.deltaE76(target, predictedLab),
                    safetyFactor
                )
            }
            .sortedWith(
                compareBy<PigmentCorrectionSuggestion> { it.predictedDeltaE }
                    .thenByDescending { it.confidence }
                    .thenByDescending { it.directionScore }
            )
            .take(limit)
    }

    /**
     * Builds a robust direction for every pigment from its eligible single-addition records.
     *
     * A median direction limits the influence of outliers; samples are then weighted by outcome,
     * by their distance from the median direction and, when a query color is given, by how close
     * their trial color is to it.
     */
    fun buildLearningProfiles(
        pigments: List<PigmentProfile>,
        records: List<FormulaCorrectionRecord>,
        baseSystem: String = "",
        queryLab: LabColor? = null
    ): List<PigmentLearningProfile> = pigments.mapNotNull { pigment ->
        val samples = records.mapNotNull { learningSample(it, pigment.id, baseSystem) }
        // Pigments without any matching eligible record get no profile.
        if (samples.isEmpty()) return@mapNotNull null

        // The median is taken per component, not as a geometric median; it only serves as the
        // centre for outlier weighting.
        val medianDirection = LabColor(
            median(samples.map { it.direction.l }),
            median(samples.map { it.direction.a }),
            median(samples.map { it.direction.b })
        )
        val distances = samples.map { vectorLength(subtract(it.direction, medianDirection)) }
        // The median distance to that centre sets the scale, floored at 0.25 so that identical
        // samples cannot make it zero.
        val robustScale = median(distances).coerceAtLeast(0.25)

        var totalWeight = 0.0
        var weightedL = 0.0
        var weightedA = 0.0
        var weightedB = 0.0
        samples.forEachIndexed { index, sample ->
            val outcomeWeight = when (sample.outcome) {
                CorrectionOutcome.ACCEPTED -> 1.15
                CorrectionOutcome.OVERSHOT -> 1.0
                else -> 0.9
            }
            // A sample three robust scales from the median direction gets weight 0.5, and one six
            // scales away gets 0.2.
            val distanceWeight = 1.0 / (1.0 + (distances[index] / (3.0 * robustScale)).pow(2))
            // A ΔE76 of 15 from the query halves the weight, and the 0.15 floor is reached near a
            // ΔE76 of 36.
            val targetWeight = if (queryLab == null) {
                1.0
            } else {
                // Samples whose trial color is far from the query color count less.
                val deltaE76 = ColorMatcher.deltaE76(queryLab, sample.trialLab)
                (1.0 / (1.0 + (deltaE76 / 15.0).pow(2))).coerceAtLeast(0.15)
            }
            // The three factors multiply, so an accepted sample near both the median direction and
            // the query colour dominates the average.
            val weight = outcomeWeight * targetWeight * distanceWeight
            totalWeight += weight
            weightedL += sample.direction.l * weight
            weightedA += sample.direction.a * weight
            weightedB += sample.direction.b * weight
        }
        if (totalWeight <= 0.0) return@mapNotNull null

        val eventCount = samples.size
        val direction = LabColor(
            weightedL / totalWeight,
            weightedA / totalWeight,
            weightedB / totalWeight
        )
        val acceptedCount = samples.count { it.outcome == CorrectionOutcome.ACCEPTED }
        val overshootCount = samples.count {
            it.outcome == CorrectionOutcome.OVERSHOT
        }
        val averageImprovement = samples.map { it.deltaEImprovement }.average()
        // Confidence is 0.20 + 0.75·n/(n+4): 1 event gives 0.35 and 4 give 0.575, with the 0.92
        // cap reached at 96 events. The label is the requested base, or a fixed text when none is
        // given.
        PigmentLearningProfile(
            pigment,
            baseSystem.trim().ifBlank { "全部已记录体系" },
            direction,
            eventCount,
            acceptedCount,
            overshootCount,
            (0.20 + 0.75 * eventCount.toDouble() / (eventCount + 4.0)).coerceAtMost(0.92),
            averageImprovement
        )
    }

    /**
     * Leave-one-out validation for factory learning.
     *
     * Each eligible record is predicted from a profile learned on all other eligible records,
     * and the ΔE76 between the predicted and the measured result is collected.
     */
    fun validateFactoryLearning(
        pigments: List<PigmentProfile>,
        records: List<FormulaCorrectionRecord>
    ): LearningValidationSnapshot {
        // Eligibility is filtered once, so the held-out index and the history both refer to this
        // same list.
        val eligible = records
            .filter { isLearningEligible(it) }
        val errors = eligible.mapIndexedNotNull { index, record ->
            val addition = record.additions.singleOrNull() ?: return@mapIndexedNotNull null
            val pigment = pigments.firstOrNull { it.id == addition.pigmentId }
                ?: return@mapIndexedNotNull null
            val afterLab = record.afterLab ?: return@mapIndexedNotNull null
            // Only this position is excluded; an identical record stored elsewhere stays in the
            // history.
            val history = eligible.filterIndexed { historyIndex, _ -> historyIndex != index }
            // Learned for the record's own base system with its trial colour as query, as
            // recommendAdaptiveCorrections uses buildLearningProfiles.
            val learning = buildLearningProfiles(listOf(pigment), history, record.baseSystem, record.trialLab)
                .singleOrNull() ?: return@mapIndexedNotNull null
            val percent = addition.grams / record.totalBatchGrams * 100.0
            if (!percent.isFinite() || percent <= 0.0) return@mapIndexedNotNull null
            // The prediction applies the full learned direction with no safety factor or cap, so
            // the error measures the raw model.
            val predicted = add(record.trialLab, scale(learning.directionPerPercent, percent))
            ColorMatcher.deltaE76(predicted, afterLab)
        }.sorted()
        // Snapshot fields: the count of errors, then median, 90th percentile and the shares within
        // 0.5 and 1.0 ΔE76, each null when no record could be replayed.
        return LearningValidationSnapshot(
            errors.size,
            errors.takeIf { it.isNotEmpty() }?.let { median(it) },
            errors.takeIf { it.isNotEmpty() }?.let { percentile(it, 0.90) },
            errors.takeIf { it.isNotEmpty() }?.count { it <= 0.5 }?.toDouble()?.div(errors.size),
            errors.takeIf { it.isNotEmpty() }?.count { it <= 1.0 }?.toDouble()?.div(errors.size)
        )
    }

    /**
     * A record teaches only when one positive addition, a measured after colour, a positive batch
     * size, a learnable outcome and a named base system are all present.
     */
    fun isLearningEligible(record: FormulaCorrectionRecord): Boolean = record.afterLab != null &&
        record.outcome.learnable &&
        record.additions.size == 1 &&
        record.additions.first().grams > 0.0 &&
        record.totalBatchGrams > 0.0 &&
        record.baseSystem.isNotBlank()

    /**
     * Thresholds run 0, under 3, under 8 and under 20 events; they do not match the event bands in
     * safetyFactor.
     */
    fun learningStageLabel(eventCount: Int): String = when {
        eventCount <= 0 -> "尚未学习"
        eventCount < 3 -> "刚开始学习"
        eventCount < 8 -> "本厂趋势形成中"
        eventCount < 20 -> "本厂经验模型"
        else -> "本厂稳定经验模型"
    }

    private fun calibrationTrend(
        pigment: PigmentProfile,
        points: List<PigmentCalibrationPoint>,
        baseSystem: String
    ): CalibrationTrend? {
        // Points are grouped under the normalised base name, so spacing, punctuation and case
        // differences fall into one group.
        val pointsByBase = points
            .filter { it.pigmentId == pigment.id }
            .groupBy { normalizeBaseSystem(it.basePowder) }
        // With a named base, its own group is used, else the first group that loosely matches.
        val basePoints = if (baseSystem.isNotBlank()) {
            // An exact normalised match wins; otherwise the first loosely matching group in map
            // order is used, and with none the list is empty and no trend results.
            pointsByBase[normalizeBaseSystem(baseSystem)] ?: pointsByBase.entries
                .firstOrNull { (base, _) -> sameBaseSystem(base, baseSystem) }
                ?.value
                .orEmpty()
        } else {
            // With no base named, the group with the most distinct concentrations is used, and a
            // tie goes to the group with the newest point.
            pointsByBase.values.maxWithOrNull(
                compareBy<List<PigmentCalibrationPoint>>(
                    { it.map { point -> point.concentrationPercent }.distinct().size },
                    { it.maxOfOrNull { point -> point.createdAtMillis } ?: 0L }
                )
            ).orEmpty()
        }
        val levels = averageRepeatedLevels(basePoints)
        // A slope needs at least two distinct concentrations.
        if (levels.size < 2) return null
        val direction = regressionSlope(levels) ?: return null
        // Slopes shorter than 0.001 Lab per percent are too flat to steer a correction.
        if (!validDirection(direction) || vectorLength(direction) < 0.0010) return null

        val levelCount = levels.size
        // basePowder is the raw string of the first point, not the normalised key.
        val basePowder = basePoints.firstOrNull()?.basePowder.orEmpty()
        return CalibrationTrend(
            direction = direction,
            levelCount = levelCount,
            basePowder = basePowder,
            confidence = (0.18 + 0.075 * levelCount).coerceAtMost(0.58)
        )
    }

    /**
     * Repeated measurements at one concentration are averaged so that each level counts once in
     * the regression; grouping uses exact Double equality.
     */
    private fun averageRepeatedLevels(points: List<PigmentCalibrationPoint>): List<Pair<Double, LabColor>> =
        points.groupBy { it.concentrationPercent }
            .map { (percent, group) ->
                percent to LabColor(
                    group.map { it.lab.l }.average(),
                    group.map { it.lab.a }.average(),
                    group.map { it.lab.b }.average()
                )
            }
            .sortedBy { it.first }

    /**
     * Ordinary least-squares slope per channel. Example: levels (1, L 50) and (3, L 46) have mean
     * 2, denominator 2 and numerator -4, giving -2 L per percent.
     */
    private fun regressionSlope(levels: List<Pair<Double, LabColor>>): LabColor? {
        val meanPercent = levels.map { it.first }.average()
        val denominator = levels.sumOf { (percent, _) ->
            val delta = percent - meanPercent
            delta * delta
        }
        // A near-zero spread of concentrations would make the slope blow up, so it gives no trend
        // instead.
        if (denominator < 1.0e-6) return null

        val meanL = levels.map { it.second.l }.average()
        val meanA = levels.map { it.second.a }.average()
        val meanB = levels.map { it.second.b }.average()
        val numeratorL = levels.sumOf { (percent, lab) -> (percent - meanPercent) * (lab.l - meanL) }
        val numeratorA = levels.sumOf { (percent, lab) -> (percent - meanPercent) * (lab.a - meanA) }
        val numeratorB = levels.sumOf { (percent, lab) -> (percent - meanPercent) * (lab.b - meanB) }
        return LabColor(
            numeratorL / denominator,
            numeratorA / denominator,
            numeratorB / denominator
        )
    }

    /**
     * Without learning, calibration alone gets 0.60 and other sources 0.65. Example: 10 events
     * with 3 overshoots give 0.90 × (1 − 0.12) = 0.792, and the result never drops below 0.42.
     */
    private fun safetyFactor(
        learning: PigmentLearningProfile?,
        source: CorrectionModelSource
    ): Double {
        if (learning == null) {
            return if (source == CorrectionModelSource.GRAY_CALIBRATION) 0.60 else 0.65
        }
        val base = when {
            learning.eventCount < 2 -> 0.62
            learning.eventCount < 4 -> 0.72
            learning.eventCount < 8 -> 0.82
            learning.eventCount < 20 -> 0.90
            else -> 0.95
        }
        // coerceAtLeast(1) keeps the division defined if a profile reports zero events.
        val overshoot = learning.overshootCount.toDouble() / learning.eventCount.coerceAtLeast(1)
        return (base * (1.0 - 0.40 * overshoot)).coerceIn(0.42, 0.95)
    }

    private fun learningSample(
        record: FormulaCorrectionRecord,
        pigmentId: String,
        requestedBaseSystem: String
    ): LearningSample? {
        if (!isLearningEligible(record)) return null
        // A requested base filters records through the loose name match; a blank request keeps
        // every base.
        if (requestedBaseSystem.isNotBlank() && !sameBaseSystem(record.baseSystem, requestedBaseSystem)) return null

        // single() cannot throw here, because eligibility already requires exactly one addition.
        val addition = record.additions.single()
        if (addition.pigmentId != pigmentId) return null
        val afterLab = record.afterLab ?: return null
        if (!validLab(record.targetLab) || !validLab(record.trialLab) || !validLab(afterLab)) return null

        val percent = addition.grams / record.totalBatchGrams * 100.0
        // Only additions between 0.00001 and 50 percent of the batch are used.
        if (!percent.isFinite() || percent < 0.00001 || percent > 50.0) return null
        val change = subtract(afterLab, record.trialLab)
        // Additions that barely moved the color give no usable direction.
        if (vectorLength(change) < 0.005) return null
        // Example: a change of (0, 1, −0.5) from a 0.5 percent addition gives the direction (0, 2,
        // −1) per percent.
        val direction = scale(
            change,
            1.0 / percent
        )
        if (!validDirection(direction)) return null
        return LearningSample(
            direction = direction,
            outcome = record.outcome,
            deltaEImprovement = record.deltaE - ColorMatcher.deltaE76(record.targetLab, afterLab),
            trialLab = record.trialLab
        )
    }

    /**
     * Example: "ab-12" becomes "AB12"; uppercasing uses the root locale so the result does not
     * depend on the device language.
     */
    private fun normalizeBaseSystem(value: String): String =
        value.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /**
     * Blank names never match. A containment match needs the shorter name to have at least four
     * characters, so "AB12" matches "AB12X" but "AB1" does not match "AB1X".
     */
    private fun sameBaseSystem(first: String, second: String): Boolean {
        val normalizedFirst = normalizeBaseSystem(first)
        val normalizedSecond = normalizeBaseSystem(second)
        if (normalizedFirst.isBlank() || normalizedSecond.isBlank()) return false
        return normalizedFirst == normalizedSecond ||
            (minOf(normalizedFirst.length, normalizedSecond.length) >= 4 &&
                (normalizedFirst.contains(normalizedSecond) || normalizedSecond.contains(normalizedFirst)))
    }

    /**
     * A colour must be finite with L in 0 to 100 and both a and b in −200 to 200.
     */
    private fun validLab(value: LabColor): Boolean = listOf(value.l, value.a, value.b).all {
        !it.isNaN() && !it.isInfinite()
    } && value.l in 0.0..100.0 && value.a in -200.0..200.0 && value.b in -200.0..200.0

    /**
     * A direction must be finite and shorter than 10,000 Lab per percent.
     */
    private fun validDirection(value: LabColor): Boolean = listOf(value.l, value.a, value.b).all {
        !it.isNaN() && !it.isInfinite()
    } && vectorLength(value) < 10_000.0

    /**
     * An empty list yields 0.0; an even count averages the two middle values.
     */
    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val index = sorted.size / 2
        return if (sorted.size % 2 == 0) (sorted[index - 1] + sorted[index]) / 2.0 else sorted[index]
    }

    /**
     * The lower nearest rank is used: ten sorted values at fraction 0.9 give index 8, the ninth
     * value.
     */
    private fun percentile(sortedValues: List<Double>, fraction: Double): Double {
        if (sortedValues.isEmpty()) return 0.0
        val index = ((sortedValues.size - 1) * fraction.coerceIn(0.0, 1.0)).toInt()
        return sortedValues[index]
    }

    /**
     * Linear interpolation: a secondWeight of 0 returns first and 1 returns second.
     */
    private fun blend(first: LabColor, second: LabColor, secondWeight: Double): LabColor {
        val firstWeight = 1.0 - secondWeight
        return LabColor(
            first.l * firstWeight + second.l * secondWeight,
            first.a * firstWeight + second.a * secondWeight,
            first.b * firstWeight + second.b * secondWeight
        )
    }

    private fun add(first: LabColor, second: LabColor): LabColor =
        LabColor(first.l + second.l, first.a + second.a, first.b + second.b)

    private fun subtract(first: LabColor, second: LabColor): LabColor =
        LabColor(first.l - second.l, first.a - second.a, first.b - second.b)

    private fun scale(value: LabColor, amount: Double): LabColor =
        LabColor(value.l * amount, value.a * amount, value.b * amount)

    private fun dot(first: LabColor, second: LabColor): Double =
        first.l * second.l + first.a * second.a + first.b * second.b

    private fun vectorLength(value: LabColor): Double = sqrt(dot(value, value))
}
