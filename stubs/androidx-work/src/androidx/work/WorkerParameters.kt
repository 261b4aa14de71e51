// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * What WorkManager hands a worker it creates; CloudSyncWorker reads nothing from it.
 */
class WorkerParameters internal constructor()
