/*
 * Stages a cloud sync can report, from signed out through error.
 */
package com.obnevik.colormatch

enum class CloudSyncState { SIGNED_OUT, QUEUED, SYNCING, MERGING, SUCCESS, ERROR }
