// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

/**
 * Key/value input of a request, handed to the worker in its WorkerParameters.
 */
class Data private constructor(
    internal val values: Map<String, Any?>,
) {
    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun put(key: String, value: Any?): Builder = apply {
            values[key] = value
        }

        fun build(): Data = Data(LinkedHashMap(values))
    }
}
