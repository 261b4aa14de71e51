package com.obnevik.colormatch

/**
 * One suggested next step for the learning data; a higher priority comes first.
 */
data class LearningCoachAction(
    val priority: Int,
    val title: String,
    val detail: String,
)
