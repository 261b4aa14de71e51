// Stand-in for androidx.work (WorkManager): androidx.work is not served by Maven Central, so this
// small own version holds only what CloudSyncScheduler and CloudSyncWorker use. It really runs
// the work, in this process only (nothing is persisted across restarts).
package androidx.work

import android.content.Context
import android.util.Log
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs unique one-time work: after the request's initial delay the worker is created from its
 * class by reflection with (Context, WorkerParameters) and doWork() runs on a background thread.
 * Result.retry() runs it again after the backoff (EXPONENTIAL: the backoff delay doubled for each
 * further attempt, at most 5 hours). A run that throws ends the work. Constraints are not
 * enforced.
 */
class WorkManager private constructor(
    private val context: Context,
) {
    /**
     * REPLACE cancels the queued or running work of that name (a running worker is interrupted)
     * and queues the request; KEEP drops the request while work of that name is unfinished.
     */
    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest) {
        synchronized(lock) {
            val existing = uniqueWork[uniqueWorkName]
            if (existing != null) {
                if (existingWorkPolicy == ExistingWorkPolicy.KEEP) return
                existing.cancel()
            }
            val entry = Entry(uniqueWorkName, work, context)
            uniqueWork[uniqueWorkName] = entry
            entry.future = scheduler.schedule({ run(entry) }, work.initialDelayMillis, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Cancels the queued or running work of that name; a running worker is interrupted and is
     * not retried.
     */
    fun cancelUniqueWork(uniqueWorkName: String) {
        synchronized(lock) {
            uniqueWork.remove(uniqueWorkName)?.cancel()
        }
    }

    private class Entry(
        val name: String,
        val request: OneTimeWorkRequest,
        val context: Context,
    ) {
        var future: ScheduledFuture<*>? = null
        var cancelled = false
        var retries = 0

        fun cancel() {
            cancelled = true
            future?.cancel(true)
        }
    }

    companion object {
        private const val TAG = "WorkManager"
        private val MAX_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(5)

        private val lock = Any()
        private val uniqueWork = HashMap<String, Entry>()
        private val scheduler = ScheduledThreadPoolExecutor(2) { runnable ->
            Thread(runnable, "androidx-work-standin").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }

        @JvmStatic
        fun getInstance(context: Context): WorkManager = WorkManager(context.applicationContext)

        private fun run(entry: Entry) {
            synchronized(lock) { if (entry.cancelled) return }
            val result = try {
                val worker = entry.request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(entry.context, WorkerParameters())
                worker.doWork()
            } catch (e: Exception) {
                Log.e(TAG, "Work ${entry.name} failed", e)
                null
            }
            synchronized(lock) {
                if (entry.cancelled) return
                if (result != null && result.shouldRetry) {
                    entry.retries++
                    entry.future = scheduler.schedule({ run(entry) }, backoffMillis(entry), TimeUnit.MILLISECONDS)
                } else if (uniqueWork[entry.name] === entry) {
                    uniqueWork.remove(entry.name)
                }
            }
        }

        private fun backoffMillis(entry: Entry): Long = when (entry.request.backoffPolicy) {
            BackoffPolicy.EXPONENTIAL -> {
                val factor = Math.scalb(1.0, (entry.retries - 1).coerceAtMost(62))
                (entry.request.backoffDelayMillis * factor).coerceAtMost(MAX_BACKOFF_MILLIS.toDouble()).toLong()
            }
        }
    }
}
