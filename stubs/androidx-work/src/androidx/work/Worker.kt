// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use.
package androidx.work

import android.content.Context

/**
 * Work that runs synchronously on a WorkManager background thread. WorkManager creates it by
 * reflection through its (Context, WorkerParameters) constructor.
 */
abstract class Worker(
    context: Context,
    workerParams: WorkerParameters,
) {
    val applicationContext: Context = context.applicationContext

    abstract fun doWork(): Result

    /**
     * The outcome of one run: success finishes the work, retry runs it again after the
     * request's backoff.
     */
    class Result private constructor(
        internal val shouldRetry: Boolean,
    ) {
        companion object {
            @JvmStatic
            fun success(): Result = Result(false)

            @JvmStatic
            fun retry(): Result = Result(true)
        }
    }
}
