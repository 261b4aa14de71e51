// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * What enqueueUniqueWork does when work of that name is still queued or running: REPLACE cancels
 * it and queues the new request, KEEP leaves it and drops the new request.
 */
enum class ExistingWorkPolicy {
    REPLACE,
    KEEP,
}
