/*
 * Checks rules beneath the smart mix screens. These are that deleting a pigment also deletes its
 * calibration points, correction suggestions computed from gray-scale ladders, the order of the
 * learning coach's next actions, and the access policy. ladder gives a pigment two points at L* 80
 * and a* 0, with b* 0 at 0% and b* -20 at 1%, so adding more of it moves b* toward blue.
 */
package com.obnevik.colormatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pigment, suggestion and learning rules the smart mix screens rest on. */
@RunWith(RobolectricTestRunner::class)
class SmartMixRulesTest {
    private val blue = PigmentProfile("blue", "B-15", "酞菁蓝", "蓝色", "", "", "", 0)

    private fun ladder(pigment: PigmentProfile) = listOf(0.0 to 0.0, 1.0 to -20.0).map { (percent, b) ->
        PigmentCalibrationPoint("${pigment.id}-$percent", pigment.id, percent, LabColor(80.0, 0.0, b), "PE", 100.0, 200.0, 10.0, null, "", "", 0)
    }

    @Test
    fun deletingAPigmentRemovesItsCalibrationPoints() {
        val repository = LocalHaocaiRepository(RuntimeEnvironment.getApplication())
        // The pigment is added with a lower-case code, maker 厂A and lot L1; the next add uses the
        // same code in upper case with lot L2 and must still be accepted.
        val pigment = repository.addPigment("pb-15", "酞菁蓝", "蓝色", PigmentGradientPreset.ORGANIC, "厂A", "L1", "")!!
        assertNotNull(repository.addPigment("PB-15", "另一批", "蓝色", PigmentGradientPreset.ORGANIC, "厂A", "L2", ""))
        repository.addCalibrationPoint(pigment.id, 0.5, LabColor(50.0, 0.0, -20.0), "PE", 100.0, 200.0, 10.0, null, "", "")
        // Only this pigment and its single point go, and the other lot stays.
        repository.deletePigment(pigment.id)
        assertTrue(repository.calibrationPoints().isEmpty())
        assertEquals(listOf("另一批"), repository.pigments().map { it.name })
        repository.close()
    }

    @Test
    fun recommendCorrectionsMovesTheTrialTowardTheTargetAndNeverProposesAnEffectPigment() {
        val pearl = blue.copy(id = "pearl", code = "P-1", gradientPreset = PigmentGradientPreset.EFFECT)
        val target = LabColor(80.0, 0.0, -10.0)
        val trial = LabColor(80.0, 0.0, 0.0)
        // The trial is 10 away from the target in b* alone, within reach of the ladder's -20 at
        // 1%.
        val suggestions = SmartMixEngine.recommendCorrections(target, trial, listOf(blue, pearl), ladder(blue) + ladder(pearl))
        assertEquals(listOf("blue"), suggestions.map { it.pigment.id })
        // The predicted distance must beat the trial's current ΔE76 of 10.
        assertTrue(suggestions.single().predictedDeltaE < ColorMatcher.deltaE76(target, trial))
    }

    @Test
    fun learningCoachOrdersItsActionsByPriority() {
        val overshot = FormulaCorrectionRecord(
            "r1", "S-1", LabColor(50.0, 0.0, 0.0), LabColor(52.0, 0.0, 0.0), "", 1, "", 2.0, 0,
            afterLab = LabColor(49.0, 0.0, 0.0), additions = listOf(PigmentAddition("blue", "B-15", 1.0)),
            totalBatchGrams = 100.0, baseSystem = "PE", outcome = CorrectionOutcome.OVERSHOT,
        )
        // Added as 90 (gray-scale), 80 (overshoot), 88 (blind test), 75 (formulas).
        val actions = LearningDataCoach.analyze(listOf(blue), emptyList(), listOf(overshot), emptyList()).nextActions
        // Actions come out by descending priority, not in the order they were added.
        assertEquals(listOf(90, 88, 80, 75), actions.map { it.priority })
    }

    @Test
    fun smartMixIsOpenLocallyAndForColoristsButNotForAViewerOrAnotherWorkspace() {
        // Only sign-in state, role and workspace vary, and org::u1 is the workspace each call is
        // checked against.
        fun access(signedIn: Boolean, role: String, workspace: String = "org::u1") =
            SmartMixAccessPolicy.evaluate(signedIn, role, false, setOf("snapshot.read"), workspace, "org::u1").allowed
        // Signed out is allowed and a signed-in colorist is allowed. A viewer is refused, and so
        // is a colorist whose workspace, local-anonymous, differs from org::u1.
        assertEquals(listOf(true, true, false, false), listOf(access(false, ""), access(true, "colorist"), access(true, "viewer"), access(true, "colorist", "local-anonymous")))
    }
}
