/*
 * Snapshot of sync progress that CloudSyncWorkPolicy reads to decide retries.
 */
package com.obnevik.colormatch

data class CloudSyncStatus(
    val state: CloudSyncState,
    val message: String,
    val hasPending: Boolean,
    val revision: Int = 0,
    val lastSyncedAtMillis: Long = 0L
)
