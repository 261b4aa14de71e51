// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

import java.util.concurrent.TimeUnit

/**
 * A request to run one worker class once (and again on retry). Delays are kept in milliseconds;
 * constraints, input data and tags are accepted but not kept, as nothing reads them.
 */
class OneTimeWorkRequest private constructor(
    internal val workerClass: Class<out Worker>,
    internal val backoffPolicy: BackoffPolicy,
    internal val backoffDelayMillis: Long,
    internal val initialDelayMillis: Long,
) {
    class Builder @PublishedApi internal constructor(
        private val workerClass: Class<out Worker>,
    ) {
        private var backoffPolicy = BackoffPolicy.EXPONENTIAL
        private var backoffDelayMillis = TimeUnit.SECONDS.toMillis(30)
        private var initialDelayMillis = 0L

        fun setConstraints(constraints: Constraints): Builder = this

        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit): Builder = apply {
            this.backoffPolicy = backoffPolicy
            backoffDelayMillis = timeUnit.toMillis(backoffDelay)
        }

        fun setInitialDelay(duration: Long, timeUnit: TimeUnit): Builder = apply {
            initialDelayMillis = timeUnit.toMillis(duration)
        }

        fun setInputData(inputData: Data): Builder = this

        fun addTag(tag: String): Builder = this

        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, backoffPolicy, backoffDelayMillis, initialDelayMillis)
    }
}
