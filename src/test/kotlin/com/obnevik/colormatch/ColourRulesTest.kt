/*
 * Checks the colour rules that sit beneath the screens. These are nearest-colour ranking and the
 * plain Lab distance, the count of every bundled book as packaged, and refusal of a truncated
 * bundled asset. They also cover ranking in the factory card search index and measurement records
 * kept in SQLite. Tests that need a repository open LocalHaocaiRepository on the Robolectric
 * application and close it in finally. The truncated-asset test loads through a context whose
 * assets hold one rewritten file, and it clears the process-wide book cache both before and after,
 * so neither it nor later tests see the short book.
 */
package com.obnevik.colormatch

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Colour-area rules: Lab matching, the bundled colour books as packaged, factory card search
 * ranking and the SQLite measurement history.
 */
@RunWith(RobolectricTestRunner::class)
class ColourRulesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Every field except colour number, Lab and name gets a fixed value, and the id is built from
     * the colour number, so distinct numbers give distinct ids.
     */
    private fun card(colorNo: String, lab: LabColor = LabColor(50.0, 0.0, 0.0), name: String = "") =
        ColorCard(id = "id-$colorNo", colorNo = colorNo, name = name, source = "test", lab = lab, note = "", collection = "test")

    @Test
    fun nearestListIsSortedNearestFirstAndCutAtTheLimit() {
        val measured = LabColor(50.0, 0.0, 0.0)
        val colors = listOf(
            card("FAR", LabColor(90.0, 0.0, 0.0)),
            card("THIRD", LabColor(53.0, 0.0, 0.0)),
            card("FIRST", LabColor(51.0, 0.0, 0.0)),
            card("SECOND", LabColor(50.0, 2.0, 0.0)),
        )

        // Distances from (50, 0, 0) are FIRST 1, SECOND 2, THIRD 3 and FAR 40, so with limit 2
        // only FIRST and SECOND remain, nearest first.
        val matches = ColorMatcher.findNearestList(measured, colors, formulas = emptyList(), limit = 2)

        assertEquals(listOf("FIRST", "SECOND"), matches.map { it.colorCard.colorNo })
        assertEquals(listOf(1.0, 2.0), matches.map { it.deltaE })
    }

    @Test
    fun deltaE76IsTheStraightLabDistance() {
        // 3² + 4² + 12² = 13²
        assertEquals(13.0, ColorMatcher.deltaE76(LabColor(50.0, 10.0, -10.0), LabColor(53.0, 14.0, 2.0)), 1e-9)
    }

    @Test
    fun everyBundledBookLoadsWithItsExactCount() {
        val repository = LocalHaocaiRepository(app)
        try {
            // Counts are keyed by book id, so a missing book, an extra book or a wrong count all
            // fail this one assertion.
            assertEquals(
                mapOf(
                    "haocai-free" to 5294, "ral-k7" to 216, "pantone-c" to 2369, "pantone-u" to 2369,
                    "ncs" to 1947, "cp4" to 2002, "nippon-1988" to 1975, "cbcc" to 1020, "red-lion" to 104, "qise" to 82,
                ),
                repository.colorBooks.associate { it.id to it.colorCount },
            )
            // The six reference books' counts are fixed in colorBooks; the asset must hold exactly these.
            assertEquals(
                mapOf(
                    "瑞士NCS色卡" to 1947, "多乐士CP4调色系统" to 2002, "立邦1988色卡" to 1975,
                    "CBCC" to 1020, "红狮色卡" to 104, "祁色 GSB05-1426-2001" to 82,
                ),
                repository.expandedReferenceColors.groupingBy { it.collection }.eachCount(),
            )
        } finally {
            repository.close()
        }
    }

    @Test
    fun aShortBundledAssetIsRefusedAndNotCached() {
        val asset = "colorbooks/haocai-standard-lab.csv"
        val full = app.assets.open(asset).bufferedReader().use { it.readText() }
        // trimEnd runs first so that a trailing newline cannot make dropLast remove an empty line
        // instead of the last data row.
        val short = full.trimEnd().lines().dropLast(1).joinToString("\n")
        // The loaded book is kept for the whole process; forget it so this load reads the asset.
        val cache = BundledColorBooks::class.java.getDeclaredField("haocaiStandardCache").apply { isAccessible = true }
        // The field is static, so set takes null as its receiver.
        cache.set(null, null)
        try {
            val refused = assertThrows(IllegalArgumentException::class.java) {
                BundledColorBooks.haocaiStandard(contextWithAsset(asset, short))
            }

            // The message gives the rows found over the rows expected, one short of 5294.
            assertTrue(refused.message, refused.message!!.contains("5293/5294"))
            // The refused load must not have been cached, so loading through the real app context
            // afterwards returns the full 5294 colours.
            assertEquals(5294, BundledColorBooks.haocaiStandard(app).size)
        } finally {
            cache.set(null, null)
        }
    }

    @Test
    fun factorySearchRanksExactThenPrefixThenContainsThenOtherFields() {
        val index = FactoryColorSearchIndex(
            listOf(
                card("X9", name = "12号灰"),
                card("A-120"),
                card("Z7"),
                card("120-B"),
                card("12"),
            ),
        )

        // 12 is an exact match, 120-B matches by prefix and A-120 by containing 12, while X9
        // matches only through its name 12号灰; Z7 matches nowhere and is left out.
        assertEquals(listOf("12", "120-B", "A-120", "X9"), index.search("12").map { it.colorNo })
    }

    @Test
    fun measurementRecordsPersistInSqliteNewestFirst() {
        fun record(id: String, createdAt: Long) = MeasurementRecord(
            id = id,
            measuredLab = LabColor(61.5, -3.25, 12.0),
            matchedColorNo = "HC-0001",
            deltaE = 0.75,
            deviceName = "CM-700d",
            createdAtMillis = createdAt,
            remark = "批次 $id",
        )
        val middle = record("middle", 2_000L)
        val oldest = record("oldest", 1_000L)
        val newest = record("newest", 3_000L)
        val writer = LocalHaocaiRepository(app)
        // The records are saved out of time order, so a newest-first result has to come from
        // createdAtMillis and not from insertion order.
        listOf(middle, oldest, newest).forEach(writer::saveRecord)
        writer.close()

        // Reading through a second repository, opened after the first was closed, shows that the
        // records were written to storage.
        val reader = LocalHaocaiRepository(app)
        try {
            assertEquals(listOf(newest, middle, oldest), reader.records())
        } finally {
            reader.close()
        }
    }

    /** The app context, except that its assets hold only [name] with [text]. */
    private fun contextWithAsset(name: String, text: String): Context {
        // The archive is rewritten on every call and holds a single entry under assets/.
        val apk = File(app.cacheDir, "short-asset.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/$name"))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
        // The AssetManager is built from that archive alone, so this context's assets hold only
        // the one rewritten file.
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        return object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = assets
        }
    }
}
