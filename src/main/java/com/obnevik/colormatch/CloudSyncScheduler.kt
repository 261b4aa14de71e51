/*
 * Queues background cloud sync as one named WorkManager job handled by CloudSyncWorker, or cancels
 * it. Sign-in and stored privacy consent gate enqueue. The trigger sets the start delay and
 * whether a pending job is replaced, and it is passed to the worker as input.
 */
package com.obnevik.colormatch

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the durable WorkManager sync path.
 */
object CloudSyncScheduler {
    private const val PRIVACY_PREFS_NAME = "obnevik-privacy-consent"
    private const val PRIVACY_ACCEPTED_VERSION_KEY = "accepted-version"

    fun enqueue(context: Context, trigger: CloudSyncTrigger) {
        val appContext = context.applicationContext
        if (!CloudBackendClient(appContext).isLoggedIn || !hasCurrentPrivacyConsent(appContext)) {
            cancel(appContext)
            return
        }
        // The job needs any network connection, and failed runs back off exponentially from 30
        // seconds; the trigger name travels as input data.
        val work = OneTimeWorkRequestBuilder<CloudSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                CloudSyncWorkPolicy.BACKOFF_SECONDS,
                TimeUnit.SECONDS
            )
            .setInitialDelay(
                CloudSyncWorkPolicy.initialDelaySeconds(trigger),
                TimeUnit.SECONDS
            )
            .setInputData(
                Data.Builder()
                    .put(CloudSyncWorkPolicy.INPUT_TRIGGER, trigger.name)
                    .build()
            )
            .addTag(CloudSyncWorkPolicy.WORK_TAG)
            .build()
        // A single job name keeps at most one unfinished sync: SIGN_IN or SYNC_FAILURE replace it,
        // while a LOCAL_CHANGE arriving during a pending run keeps the old job and drops this
        // request.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            CloudSyncWorkPolicy.UNIQUE_WORK_NAME,
            if (CloudSyncWorkPolicy.replaceExisting(trigger)) {
                ExistingWorkPolicy.REPLACE
            } else {
                ExistingWorkPolicy.KEEP
            },
            work
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(CloudSyncWorkPolicy.UNIQUE_WORK_NAME)
    }

    /**
     * True only when the stored accepted version equals the fixed current version string; a
     * missing value reads as empty and fails.
     */
    internal fun hasCurrentPrivacyConsent(context: Context): Boolean =
        context.getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PRIVACY_ACCEPTED_VERSION_KEY, "") == "2026-08-08-v5"
}
