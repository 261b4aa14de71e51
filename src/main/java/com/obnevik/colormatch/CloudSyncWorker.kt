/*
 * Runs one sync in the background for WorkManager, using a latch to turn the coordinator's
 * callback into the blocking result doWork needs. Consent and login are checked again at run time,
 * and the reported status then decides retry or success. Once the sync starts, the coordinator is
 * invalidated and the repository closed however the run ends.
 */
package com.obnevik.colormatch

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class CloudSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // Missing consent or sign-in ends with success rather than retry, so WorkManager does not
        // keep rescheduling.
        if (!CloudSyncScheduler.hasCurrentPrivacyConsent(applicationContext)) return Result.success()
        val client = CloudBackendClient(applicationContext)
        if (!client.isLoggedIn) return Result.success()
        val workspaceId = client.workspaceId
        val repository = LocalHaocaiRepository(applicationContext, workspaceId)
        val statusRef = AtomicReference<CloudSyncStatus>()
        val completed = CountDownLatch(1)
        val coordinator = CloudSyncCoordinator(
            client,
            { repository },
            false
        )
        return try {
            coordinator.syncNow { status ->
                statusRef.set(status)
                completed.countDown()
            }
            // Waits up to 8 minutes; on timeout the run is invalidated and retried, and a null
            // status also retries.
            if (completed.await(CloudSyncWorkPolicy.WORKER_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                val status = statusRef.get()
                if (status == null || CloudSyncWorkPolicy.shouldRetry(status, client.isLoggedIn)) {
                    Result.retry()
                } else {
                    Result.success()
                }
            } else {
                coordinator.invalidate()
                Result.retry()
            }
        } catch (e: InterruptedException) {
            coordinator.invalidate()
            // Restores the interrupt flag cleared when await threw.
            Thread.currentThread().interrupt()
            Result.retry()
        } finally {
            coordinator.invalidate()
            repository.close()
        }
    }
}
