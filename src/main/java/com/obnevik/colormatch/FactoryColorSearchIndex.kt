/*
 * Normalizes each card's number and its joined text fields once, at construction. Search then
 * normalizes the query the same way, keeps the entries whose text contains it, and ranks them by
 * how the card number matches.
 */
package com.obnevik.colormatch

class FactoryColorSearchIndex(colors: List<ColorCard>) {
    /**
     * The list position is recorded as stableIndex so that ties within a rank keep the input
     * order.
     */
    private val entries = colors.mapIndexed { index, color ->
        Entry(
            color = color,
            normalizedColorNo = normalizeLibraryQuery(color.colorNo),
            searchable = normalizeLibraryQuery(
                listOf(color.colorNo, color.name, color.note, color.source, color.collection).joinToString(" "),
            ),
            stableIndex = index,
        )
    }

    fun search(query: String): List<ColorCard> {
        val normalized = normalizeLibraryQuery(query)
        // A blank query returns every card in input order.
        if (normalized.isBlank()) return entries.map { it.color }
        return entries
            .filter { it.searchable.contains(normalized) }
            .sortedWith(
                // Exact color number first, then prefix, then substring matches
                compareBy<Entry> {
                    // For example, with normalized query "12", numbers "12", "123" and "A12" rank
                    // 0, 1 and 2. A card that matches only through its name, note, source or
                    // collection ranks 3.
                    when {
                        it.normalizedColorNo == normalized -> 0
                        it.normalizedColorNo.startsWith(normalized) -> 1
                        it.normalizedColorNo.contains(normalized) -> 2
                        else -> 3
                    }
                }
                    .thenBy { it.stableIndex },
            )
            .map { it.color }
    }

    private data class Entry(
        val color: ColorCard,
        val normalizedColorNo: String,
        val searchable: String,
        val stableIndex: Int,
    )
}
