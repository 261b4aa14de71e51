// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * The network a request asks for; the stand-in does not wait for it.
 */
enum class NetworkType {
    CONNECTED,
}
