// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * Conditions a request asks for. The stand-in records them but does not enforce them: the work
 * runs after its delay whether or not a network is there.
 */
class Constraints private constructor(
    internal val requiredNetworkType: NetworkType?,
) {
    class Builder {
        private var requiredNetworkType: NetworkType? = null

        fun setRequiredNetworkType(networkType: NetworkType): Builder = apply {
            requiredNetworkType = networkType
        }

        fun build(): Constraints = Constraints(requiredNetworkType)
    }
}
