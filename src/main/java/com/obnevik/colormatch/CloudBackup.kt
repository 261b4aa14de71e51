/*
 * Holds one cloud backup's revision, content hash, update time and updater.
 */
package com.obnevik.colormatch

data class CloudBackup(
    val revision: Int,
    val contentHash: String,
    val updatedAt: Long,
    val updatedBy: String
)
