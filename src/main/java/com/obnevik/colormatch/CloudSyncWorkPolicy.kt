/*
 * Holds the fixed names and timings for sync work and the per-trigger scheduling and retry rules.
 */
package com.obnevik.colormatch

internal object CloudSyncWorkPolicy {
    const val UNIQUE_WORK_NAME = "obnevik-durable-cloud-sync"
    const val WORK_TAG = "obnevik-cloud-sync"
    const val INPUT_TRIGGER = "trigger"
    const val LOCAL_CHANGE_DELAY_SECONDS = 10L
    const val BACKOFF_SECONDS = 30L
    const val WORKER_TIMEOUT_MINUTES = 8L
    const val FOREGROUND_FALLBACK_DELAY_SECONDS = 30L

    /**
     * SYNC_FAILURE starts at once, local edits wait 10 seconds, and app start or sign-in waits 30
     * seconds.
     */
    fun initialDelaySeconds(trigger: CloudSyncTrigger): Long = when (trigger) {
        CloudSyncTrigger.LOCAL_CHANGE -> LOCAL_CHANGE_DELAY_SECONDS
        CloudSyncTrigger.APP_START, CloudSyncTrigger.SIGN_IN -> FOREGROUND_FALLBACK_DELAY_SECONDS
        CloudSyncTrigger.SYNC_FAILURE -> 0L
    }

    fun replaceExisting(trigger: CloudSyncTrigger): Boolean = when (trigger) {
        CloudSyncTrigger.SIGN_IN, CloudSyncTrigger.SYNC_FAILURE -> true
        CloudSyncTrigger.APP_START, CloudSyncTrigger.LOCAL_CHANGE -> false
    }

    /**
     * Retries only while still logged in and not SIGNED_OUT, and then only when the run errored,
     * stayed queued or left pending changes; for example, SUCCESS with hasPending true retries.
     */
    fun shouldRetry(status: CloudSyncStatus, stillLoggedIn: Boolean): Boolean =
        stillLoggedIn && status.state != CloudSyncState.SIGNED_OUT &&
            (status.state == CloudSyncState.ERROR || status.state == CloudSyncState.QUEUED || status.hasPending)
}
