/*
 * Pairs an ok flag and message with backups, which default to empty.
 */
package com.obnevik.colormatch

data class CloudBackupsResult(
    val ok: Boolean,
    val message: String,
    val items: List<CloudBackup> = emptyList()
)
