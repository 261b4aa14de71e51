/*
 * Builds the colour-book screen inside content from three parts: a list of books, a form that adds
 * a factory colour card, and a Pantone C paste importer. A tap on a book fills the shared
 * bookPanel through showBookColors. showBookColors picks that book's colour list by id and
 * searches it with a FactoryColorSearchIndex as the user types a query. The local renderBooks
 * function is captured by both import buttons, so the per-book counts are drawn again after the
 * repository's Pantone C data changes.
 */
package com.obnevik.colormatch

import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Caps how many rows one book view draws; the summary still reports the full match count, so 1,900
 * matches read as 1900 with a note that the first 200 are shown.
 */
private const val BOOK_COLOR_DISPLAY_LIMIT = 200

/**
 * Ids of the six reference books, in the order of [ExpandedColorBooks.expectedCollectionCounts];
 * their titles differ from the collection names, so a book is mapped to its cards by id.
 */
private val expandedBookIds = listOf("ncs", "cp4", "nippon-1988", "cbcc", "red-lion", "qise")

/**
 * Color books: the ten books and, on a tap, their colors; adding a factory card; importing Pantone
 * C colors from pasted text and clearing the imported ones.
 */
internal fun MainActivity.showColorBooks() {
    content.addView(sectionTitle("色卡库"))
    // Every book tap reuses this one panel. It is added below bookList, so only the most recently
    // tapped book's colours are on screen.
    val bookPanel = column()
    val bookList = column()
    // Redrawn after a Pantone C import or clear, which changes that book's count.
    fun renderBooks() {
        // Emptied first so that repeated calls replace the rows instead of appending a second copy
        // of every book.
        bookList.removeAllViews()
        repository.colorBooks.forEach { book ->
            bookList.addView(
                row(
                    swatch(book.accentHex),
                    button(book.title) { showBookColors(book, bookPanel) },
                    label("${book.colorCount} 色", 13f),
                ),
            )
        }
    }
    renderBooks()
    content.addView(bookList)
    content.addView(bookPanel)

    content.addView(sectionTitle("新增工厂色卡"))
    val colorNoInput = input("色号")
    val nameInput = input("名称")
    val lInput = input("L*", numeric = true)
    val aInput = input("a*", numeric = true)
    val bInput = input("b*", numeric = true)
    val noteInput = input("备注")
    listOf(colorNoInput, nameInput, lInput, aInput, bInput, noteInput).forEach(content::addView)
    content.addView(
        button("保存色卡") {
            val colorNo = colorNoInput.text.toString().trim()
            // readLabInputs gives a pair in which lab is null on refusal and the second element
            // explains why; it may itself be null, hence orEmpty below.
            val (lab, refusal) = readLabInputs(lInput, aInput, bInput)
            // The checks run in order: a blank colour number first, then the Lab values, then the
            // add itself. A false return from addFactoryColorCard is reported as an existing
            // colour number.
            when {
                colorNo.isEmpty() -> showMessage("请输入色号。")
                lab == null -> showMessage(refusal.orEmpty())
                repository.addFactoryColorCard(colorNo, nameInput.text.toString(), lab, noteInput.text.toString()) -> {
                    showTab(MainActivity.TAB_COLOR_BOOKS)
                    showMessage("已新增工厂色卡 $colorNo。")
                }
                else -> showMessage("色号 $colorNo 已存在，未重复新增。")
            }
        },
    )

    content.addView(sectionTitle("导入 Pantone C", UiHelpContent.STANDARD_REFERENCES))
    val importedCount = label("", 13f)
    val importInput = input(PantoneCImporter.EXAMPLE_CSV).apply {
        // The multi-line flag is OR-ed into the inputType that input() set, so the field keeps its
        // text class bits and only gains line breaks.
        inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 3
    }
    val importResult = label("", 13f)
    content.addView(importedCount)
    content.addView(importInput)
    content.addView(
        row(
            button("导入") {
                val result = PantoneCImporter.parse(importInput.text.toString())
                // Only result.colors reaches the repository; rows counted as skipped or listed in
                // errors are reported but never stored. The returned total is the book's colour
                // count after the merge.
                val total = repository.mergePantoneCColors(result.colors)
                // Example: 10 rows read, 8 colours imported and 2 skipped give one summary line,
                // followed by each error string on its own line.
                importResult.text = (
                    listOf("读取 ${result.sourceRowCount} 行，导入 ${result.colors.size} 色，跳过 ${result.skippedRowCount} 行；潘通 C卡现有 $total 色。") +
                        result.errors
                    ).joinToString("\n")
                // Both the imported-count label and the book list are refreshed, because a merge
                // changes the override count and the Pantone C book's colour count.
                showImportedCount(importedCount)
                renderBooks()
                showMessage("导入 ${result.colors.size} 色。")
            },
            button("清除已导入") {
                repository.clearPantoneCColors()
                // Clearing also blanks the previous import report, so no stale counts stay on
                // screen.
                importResult.text = ""
                showImportedCount(importedCount)
                renderBooks()
                showMessage("已清除导入的 Pantone C 颜色。")
            },
        ),
    )
    content.addView(importResult)
    // First fill of the counter, run after the views are attached; later fills come only from the
    // two buttons.
    showImportedCount(importedCount)
}

private fun MainActivity.showImportedCount(view: TextView) {
    // Shows repository.pantoneCOverrideCount, whereas the import report shows the total returned
    // by the merge; the two numbers are read from different members.
    view.text = "已导入 Pantone C ${repository.pantoneCOverrideCount} 色"
}

private fun MainActivity.showBookColors(book: ColorBook, panel: LinearLayout) {
    // Four book ids map to their own repository lists; every other id is looked up among the
    // expanded reference colours by collection.
    val colors = when (book.id) {
        "haocai-free" -> repository.factoryColorCards
        "ral-k7" -> repository.ralK7Colors
        "pantone-c" -> repository.pantoneCColors
        "pantone-u" -> repository.pantoneUColors
        else -> {
            // Pairs ids with the keys of expectedCollectionCounts by position, so "cp4" maps to
            // the second key; this relies on both having the same order. zip stops at the shorter
            // list, and an id not in expandedBookIds maps to null.
            val collection = expandedBookIds.zip(ExpandedColorBooks.expectedCollectionCounts.keys).toMap()[book.id]
            repository.expandedReferenceColors.filter { it.collection == collection }
        }
    }
    // The index is built once per tap over this book's colours, and render reuses it for every
    // query typed afterwards.
    val index = FactoryColorSearchIndex(colors)
    val queryInput = input("筛选色号或名称")
    val summary = label("", 13f)
    val list = column()
    // A long book shows its first colours; the filter reaches the rest.
    fun render() {
        val found = index.search(queryInput.text.toString())
        // The suffix appears only when the matches exceed the limit; exactly 200 matches are all
        // drawn without it.
        val shown = if (found.size > BOOK_COLOR_DISPLAY_LIMIT) "，显示前 $BOOK_COLOR_DISPLAY_LIMIT 色" else ""
        summary.text = "${book.summary} · 共 ${found.size} 色$shown"
        list.removeAllViews()
        found.take(BOOK_COLOR_DISPLAY_LIMIT).forEach { list.addView(colorCardRow(it, it.englishName)) }
    }
    // Clearing the panel removes the previously tapped book's title, filter and rows before the
    // new ones are added.
    panel.removeAllViews()
    listOf(sectionTitle(book.title), queryInput, summary, list).forEach(panel::addView)
    // Typing re-renders through onDebouncedTextChange with a 300 ms delay; the direct render()
    // call that follows draws the unfiltered list straight away.
    queryInput.onDebouncedTextChange(300) { render() }
    render()
}
