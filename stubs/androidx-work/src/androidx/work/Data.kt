// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * Key/value input of a request. CloudSyncWorker reads none, so the stand-in keeps none.
 */
class Data private constructor() {
    class Builder {
        fun put(key: String, value: Any?): Builder = this

        fun build(): Data = Data()
    }
}
