// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * Conditions a request asks for. The stand-in does not enforce them: the work runs after its
 * delay whether or not a network is there.
 */
class Constraints private constructor() {
    class Builder {
        fun setRequiredNetworkType(networkType: NetworkType): Builder = this

        fun build(): Constraints = Constraints()
    }
}
