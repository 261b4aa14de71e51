// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

import java.util.concurrent.TimeUnit

/**
 * A request to run one worker class once (and again on retry). Delays are kept in milliseconds.
 */
class OneTimeWorkRequest private constructor(
    internal val workerClass: Class<out Worker>,
    internal val constraints: Constraints,
    internal val backoffPolicy: BackoffPolicy,
    internal val backoffDelayMillis: Long,
    internal val initialDelayMillis: Long,
    internal val inputData: Data,
    internal val tags: Set<String>,
) {
    class Builder @PublishedApi internal constructor(
        private val workerClass: Class<out Worker>,
    ) {
        private var constraints = Constraints.Builder().build()
        private var backoffPolicy = BackoffPolicy.EXPONENTIAL
        private var backoffDelayMillis = TimeUnit.SECONDS.toMillis(30)
        private var initialDelayMillis = 0L
        private var inputData = Data.Builder().build()
        private val tags = LinkedHashSet<String>()

        fun setConstraints(constraints: Constraints): Builder = apply {
            this.constraints = constraints
        }

        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit): Builder = apply {
            this.backoffPolicy = backoffPolicy
            backoffDelayMillis = timeUnit.toMillis(backoffDelay)
        }

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit): Builder = apply {
            initialDelayMillis = timeUnit.toMillis(duration)
        }

        fun setInputData(inputData: Data): Builder = apply {
            this.inputData = inputData
        }

        fun addTag(tag: String): Builder = apply {
            tags += tag
        }

        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(
            workerClass,
            constraints,
            backoffPolicy,
            backoffDelayMillis,
            initialDelayMillis,
            inputData,
            tags.toSet(),
        )
    }
}
