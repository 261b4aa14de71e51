/*
 * Drives the colour-books tab through a launched activity and checks what it shows against the
 * repository behind it. One test opens two bundled books and filters the larger one. Another saves
 * the same factory card twice, and a third imports the importer's own example CSV and then clears
 * it. Each test switches to the tab first, because the hints and labels it types into and clicks
 * are found there.
 */
package com.obnevik.colormatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Color books, adding factory cards and the Pantone C import, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class ColorBooksScreenTest {
    @Test
    fun listsTenBooksAndOpensOne() {
        val activity = Ui.launch()
        Ui.click(activity, MainActivity.TAB_COLOR_BOOKS)
        // The ten expected titles are read from the repository, so the check is that every book it
        // lists also appears on screen.
        val books = activity.repository.colorBooks
        assertEquals(10, books.size)
        assertTrue(books.all { Ui.hasText(activity, it.title) })
        Ui.click(activity, "红狮色卡")
        assertTrue(Ui.hasText(activity, "共 104 色"))
        Ui.click(activity, "劳尔 RAL K7")
        assertTrue(Ui.hasText(activity, "共 216 色"))
        // A row's text has two spaces after the colour number, so matching "RAL1000  " picks a
        // list row and not a field holding the bare number.
        assertTrue(Ui.texts(activity).any { it.startsWith("RAL1000  ") })
        // RAL9010 lies past the first 200 colours: the filter reaches it.
        Ui.type(activity, "筛选色号或名称", "9010")
        Ui.pass(300)
        assertTrue(Ui.hasText(activity, "共 1 色"))
        assertTrue(Ui.texts(activity).any { it.startsWith("RAL9010  ") })
    }

    @Test
    fun addsAFactoryCardThenRefusesADuplicate() {
        val activity = Ui.launch()
        Ui.click(activity, MainActivity.TAB_COLOR_BOOKS)
        // The second pass types identical values, so only the duplicate check can stop a second
        // card from being stored.
        repeat(2) {
            Ui.type(activity, "色号", "qt-901")
            Ui.type(activity, "名称", "样板灰")
            Ui.type(activity, "L*", "60")
            Ui.type(activity, "a*", "0.5")
            Ui.type(activity, "b*", "-1")
            Ui.click(activity, "保存色卡")
        }
        assertEquals("色号 qt-901 已存在，未重复新增。", Ui.latestToast())
        assertEquals(1, activity.repository.enterpriseFactoryColorCount)
        // The card was typed in lower case, and an upper-case query must still find it.
        assertTrue(activity.repository.searchFactoryColorCards("QT-901").any { it.name == "样板灰" })
    }

    @Test
    fun pantoneCImportOfTheExampleAddsColorsAndClearRemovesThem() {
        val activity = Ui.launch()
        Ui.click(activity, MainActivity.TAB_COLOR_BOOKS)
        // The example text is also the field's hint, and that hint is how the field is found.
        Ui.type(activity, PantoneCImporter.EXAMPLE_CSV, PantoneCImporter.EXAMPLE_CSV)
        Ui.click(activity, "导入")
        assertTrue(Ui.hasText(activity, "已导入 Pantone C 1 色"))
        assertTrue(Ui.hasText(activity, "读取 1 行，导入 1 色，跳过 0 行"))
        assertTrue("${activity.repository.pantoneCColors.size} 色" in Ui.texts(activity))
        Ui.click(activity, "清除已导入")
        assertTrue(Ui.hasText(activity, "已导入 Pantone C 0 色"))
        assertEquals(0, activity.repository.pantoneCOverrideCount)
    }
}
