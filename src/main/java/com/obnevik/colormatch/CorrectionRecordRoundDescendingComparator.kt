/*
 * Applies a base correction-record order first; only when it returns zero are records ranked by
 * round, highest round first.
 */
package com.obnevik.colormatch

internal class CorrectionRecordRoundDescendingComparator(
    private val base: Comparator<FormulaCorrectionRecord>
) : Comparator<FormulaCorrectionRecord> {
    override fun compare(a: FormulaCorrectionRecord, b: FormulaCorrectionRecord): Int {
        val baseResult = base.compare(a, b)
        if (baseResult != 0) return baseResult
        return compareValues(b.round, a.round)
    }
}
