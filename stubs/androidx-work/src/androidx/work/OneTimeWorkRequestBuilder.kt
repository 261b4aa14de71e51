// Stand-in for androidx.work (WorkManager, the work-runtime-ktx helper): androidx.work is not
// served by Maven Central, so this small own version holds only what CloudSyncScheduler uses.
package androidx.work

/**
 * Starts a OneTimeWorkRequest builder for the worker class W.
 */
inline fun <reified W : Worker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)
