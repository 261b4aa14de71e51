// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * How the wait before a retry grows: EXPONENTIAL doubles the request's backoff delay on each
 * further attempt.
 */
enum class BackoffPolicy {
    EXPONENTIAL,
}
