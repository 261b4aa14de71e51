/*
 * Merges an incoming formula into a list by replacing records that share its id or its business
 * key. The key comes from the supplied identity function, and the result holds the new list and
 * the stored record.
 */
package com.obnevik.colormatch

object FormulaUpsertReducer {
    data class Result(
        val formulas: List<Formula>,
        val stored: Formula
    )

    fun upsert(
        existing: List<Formula>,
        incoming: Formula,
        identity: (Formula) -> String
    ): Result {
        require(incoming.id.isNotBlank()) { "Formula id must be assigned before upsert." }

        val key = identity(incoming)
        val idMatches = existing.filter { it.id == incoming.id }
        val businessMatches = existing.filter { identity(it) == key }
        /**
         * Id matches win, and key matches count only when no record shares the id.
         */
        val matches = idMatches.ifEmpty { businessMatches }

        /**
         * The kept id comes from an id match with the same key, else the newest id match, else the
         * newest key match.
         */
        val dominant = idMatches.firstOrNull { identity(it) == key }
            ?: idMatches.maxByOrNull { it.updatedAtMillis }
            ?: businessMatches.maxByOrNull { it.updatedAtMillis }
        val stableId = dominant?.id?.takeIf { it.isNotBlank() } ?: incoming.id

        val stored = incoming.copy(
            id = stableId,
            favorite = incoming.favorite || matches.any { it.favorite },
            usageCount = maxOf(incoming.usageCount, matches.maxOfOrNull { it.usageCount } ?: 0),
            createdAtMillis = matches
                .mapNotNull { it.createdAtMillis.takeIf { timestamp -> timestamp > 0L } }
                .minOrNull()
                ?: incoming.createdAtMillis,
            evidence = incoming.evidence
                ?: dominant?.evidence
                ?: matches.firstNotNullOfOrNull { it.evidence }
        )

        /**
         * Removes every record with the incoming id, the kept id or the key, even ones outside
         * matches, so stored appears once at the end.
         */
        val remaining = existing.filter { it.id != incoming.id && it.id != stableId && identity(it) != key }
        return Result(
            formulas = remaining + stored,
            stored = stored
        )
    }
}
