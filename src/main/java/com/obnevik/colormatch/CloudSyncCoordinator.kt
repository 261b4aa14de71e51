/*
 * Drives one cloud sync run as a chain of asynchronous callbacks. It merges the shared snapshot,
 * pages in personal records by an (updatedAt, id) cursor, and uploads the personal outbox. It then
 * uploads shared changes, retrying once after a 409 conflict. Every path ends in finish, which
 * releases the workspace lease, delivers queued callbacks and may schedule a rerun. Fields read by
 * several threads are touched only under lock, and status updates and callbacks are posted to the
 * main looper. Each step checks the generation it started with, so once invalidate bumps it,
 * callbacks from the abandoned run do nothing.
 */
package com.obnevik.colormatch

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the two-channel cloud sync (shared business snapshot and personal
 * measurement records).
 *
 * Cloud changes are always downloaded before uploading, and the repository's
 * change-version snapshot is used so edits made during a request stay pending.
 */
class CloudSyncCoordinator(
    private val cloud: CloudBackendClient,
    private val repositoryProvider: () -> LocalHaocaiRepository,
    private val autoRerun: Boolean = true,
    private val onStatus: (CloudSyncStatus) -> Unit = {}
) {
    // Carries the delayed automatic sync, every status update and every callback onto the main
    // thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Guards running, rerunRequested, leasedWorkspaceId, generation and waitingCallbacks, which
    // network callbacks and callers on other threads can touch.
    private val lock = Any()
    // True from gate acquisition until finish or invalidate. A syncNow during that time only sets
    // rerunRequested, and finish turns that into a rerun.
    private var running = false
    private var rerunRequested = false
    // The workspace whose gate slot this coordinator holds. It is null when idle or signed out, so
    // finish and invalidate release only what was acquired.
    private var leasedWorkspaceId: String? = null
    // Changed only by invalidate. Each run captures it, and any step holding an older value stops.
    private var generation = 0L
    // Callers of syncNow waiting for an outcome. They are drained by finish or by the busy path,
    // and cleared without being called by invalidate.
    private val waitingCallbacks = mutableListOf<(CloudSyncStatus) -> Unit>()
    // A single Runnable instance, so removeCallbacks can cancel an earlier pending post.
    private val automaticSync = Runnable { syncNow() }

    // Each call first removes the pending runnable, so repeated edits push the sync back and only
    // the last delay counts. Delays below 100 ms are raised, so 0 becomes 100.
    fun schedule(delayMillis: Long = 1_500L) {
        mainHandler.removeCallbacks(automaticSync)
        if (!cloud.isLoggedIn) return
        // Captured so the QUEUED status is dropped if invalidate runs before the main thread
        // delivers it.
        val currentGeneration = synchronized(lock) { generation }
        mainHandler.postDelayed(automaticSync, delayMillis.coerceAtLeast(100L))
        publish(
            CloudSyncStatus(
                CloudSyncState.QUEUED,
                "本地修改已保存，正在等待自动同步。",
                hasPending = true
            ),
            currentGeneration
        )
    }

    // The callback is queued even while a run is in progress; it then receives that run's final
    // status, and a rerun is requested.
    fun syncNow(callback: ((CloudSyncStatus) -> Unit)? = null) {
        val repository = repositoryProvider()
        val runGeneration: Long
        synchronized(lock) {
            callback?.let(waitingCallbacks::add)
            if (running) {
                rerunRequested = true
                return
            }
            runGeneration = generation
            // The gate is taken only when logged in, so a signed-out run holds no lease.
            if (cloud.isLoggedIn && !CloudSyncExecutionGate.tryAcquire(repository.workspaceId)) {
                val busyStatus = CloudSyncStatus(
                    CloudSyncState.QUEUED,
                    "同一账号已有同步任务在执行，将自动排队重试。",
                    hasPending = repository.hasPendingChanges,
                    revision = repository.remoteRevision
                )
                // The callbacks are copied and cleared under lock, then run later on the main
                // thread, and only if the generation is unchanged.
                val callbacks = waitingCallbacks.toList()
                waitingCallbacks.clear()
                return publish(busyStatus, runGeneration).also {
                    mainHandler.post { if (isCurrent(runGeneration)) callbacks.forEach { it(busyStatus) } }
                }
            }
            running = true
            leasedWorkspaceId = if (cloud.isLoggedIn) repository.workspaceId else null
        }
        // The SIGNED_OUT state keeps finish from rerunning just because changes are pending.
        if (!cloud.isLoggedIn) {
            return finish(
                runGeneration,
                CloudSyncStatus(
                    CloudSyncState.SIGNED_OUT,
                    "当前为本地模式，登录后会自动保存到云端。",
                    hasPending = repository.hasPendingChanges
                )
            )
        }
        publish(
            CloudSyncStatus(
                CloudSyncState.SYNCING,
                "正在合并企业共享库和个人测色记录……",
                hasPending = repository.hasPendingChanges
            ),
            runGeneration
        )
        startSync(runGeneration)
    }

    // Local shared edits win the merge only when the account can write and has pending shared
    // changes; otherwise the cloud wins. Pending deletions are applied only if the account can
    // also delete.
    private fun startSync(runGeneration: Long) {
        if (!isCurrent(runGeneration)) return
        val repository = repositoryProvider()
        cloud.downloadBusinessSnapshot { sharedDownload ->
            if (!isCurrent(runGeneration)) return@downloadBusinessSnapshot
            if (!sharedDownload.ok) {
                return@downloadBusinessSnapshot fail(runGeneration, repository, sharedDownload.message)
            }
            val canWriteShared = cloud.canWriteSharedData && repository.hasPendingSharedChanges
            // This runs before the merge, so the merge never sees deletions the account may not
            // perform.
            if (!cloud.canDeleteSharedData) repository.discardPendingSharedDeletions()
            repository.mergeCloudSnapshot(
                sharedDownload.payload,
                preferLocal = canWriteShared,
                applyPendingDeletions = canWriteShared && cloud.canDeleteSharedData
            )
            // The shared download travels along so continueSharedSync can use its revision after
            // the personal steps.
            downloadPersonalPages(runGeneration, repository, sharedDownload)
        }
    }

    // Merges each page and stores the new cursor before recursing. The recursive call reads that
    // cursor back from the repository to request the next page.
    private fun downloadPersonalPages(
        runGeneration: Long,
        repository: LocalHaocaiRepository,
        sharedDownload: CloudSnapshotResult
    ) {
        if (!isCurrent(runGeneration)) return
        val updatedAfter = repository.measurementRemoteUpdatedAt
        val afterId = repository.measurementRemoteId
        cloud.downloadMeasurementRecords(updatedAfter, afterId) { personalDownload ->
            if (!isCurrent(runGeneration)) return@downloadMeasurementRecords
            if (!personalDownload.ok) {
                return@downloadMeasurementRecords fail(runGeneration, repository, personalDownload.message)
            }
            // Local versions win while personal changes are still pending.
            repository.mergePersonalMeasurementRecords(
                personalDownload.records,
                preferLocal = repository.hasPendingPersonalChanges
            )
            // The cursor has advanced when the (updatedAt, id) key moved past the
            // previous position; a page with records or more pages needs that.
            val advanced = personalDownload.nextUpdatedAt > updatedAfter ||
                (personalDownload.nextUpdatedAt == updatedAfter && personalDownload.nextId != afterId)
            // With cursor (1000, "a"), a page ending at (1000, "b") advances. A non-empty page
            // ending at (1000, "a") fails here, because requesting again would return the same
            // page. An empty page with an unchanged cursor is accepted.
            if (personalDownload.records.length() > 0 && !advanced) {
                return@downloadMeasurementRecords fail(
                    runGeneration,
                    repository,
                    "云端测色记录游标未前进，请检查服务端同步接口。"
                )
            }
            if (advanced) {
                repository.updateMeasurementRemoteCursor(
                    personalDownload.nextUpdatedAt,
                    personalDownload.nextId
                )
            }
            // If more pages exist but the cursor did not move, the next request would repeat
            // forever, so the run fails instead.
            if (personalDownload.hasMore) {
                if (!advanced) {
                    return@downloadMeasurementRecords fail(
                        runGeneration,
                        repository,
                        "云端仍有测色记录，但同步游标无效。"
                    )
                }
                downloadPersonalPages(runGeneration, repository, sharedDownload)
            } else {
                // The outbox is exported only after every cloud page has been merged.
                uploadPersonalBatches(runGeneration, repository, sharedDownload)
            }
        }
    }

    // The version is read before export and passed to markPersonalSyncSuccess. The method repeats
    // while personal changes remain pending after an upload. An empty outbox still marks success
    // with that version and moves on to the shared step.
    private fun uploadPersonalBatches(
        runGeneration: Long,
        repository: LocalHaocaiRepository,
        sharedDownload: CloudSnapshotResult
    ) {
        if (!isCurrent(runGeneration)) return
        val version = repository.personalChangeVersion
        val outbox = repository.exportPersonalMeasurementRecords()
        if (outbox.length() == 0) {
            repository.markPersonalSyncSuccess(version)
            return continueSharedSync(runGeneration, repository, sharedDownload)
        }
        // Ids are collected before the upload starts and are passed with the version when marking
        // success.
        val recordIds = recordIds(outbox)
        cloud.uploadMeasurementRecords(outbox) { upload ->
            if (!isCurrent(runGeneration)) return@uploadMeasurementRecords
            if (!upload.ok) return@uploadMeasurementRecords fail(runGeneration, repository, upload.message)
            repository.markPersonalSyncSuccess(version, recordIds)
            if (repository.hasPendingPersonalChanges) {
                uploadPersonalBatches(runGeneration, repository, sharedDownload)
            } else {
                continueSharedSync(runGeneration, repository, sharedDownload)
            }
        }
    }

    // Read-only accounts, and accounts with nothing pending, record the downloaded revision as
    // synced without uploading. Only the remaining case uploads.
    private fun continueSharedSync(
        runGeneration: Long,
        repository: LocalHaocaiRepository,
        sharedDownload: CloudSnapshotResult
    ) {
        if (!isCurrent(runGeneration)) return
        if (!cloud.canWriteSharedData) {
            repository.markSharedSyncSuccess(sharedDownload.revision, repository.sharedChangeVersion)
            return succeed(
                runGeneration,
                repository,
                sharedDownload.revision,
                "同步完成：企业资料已更新，个人测色记录已备份。"
            )
        }
        if (!repository.hasPendingSharedChanges) {
            repository.markSharedSyncSuccess(sharedDownload.revision, repository.sharedChangeVersion)
            return succeed(
                runGeneration,
                repository,
                sharedDownload.revision,
                "同步完成，当前数据与云端一致。"
            )
        }
        uploadShared(runGeneration, repository, sharedDownload.revision, retryOnConflict = true)
    }

    // Entries that are not objects, or whose trimmed id is blank, are skipped, so the list can be
    // shorter than the array.
    private fun recordIds(records: JSONArray): List<String> = buildList {
        for (index in 0 until records.length()) {
            records.optJSONObject(index)
                ?.optString("id")?.trim()?.takeIf { it.isNotBlank() }
                ?.let(::add)
        }
    }

    // Sends the whole exported snapshot against baseRevision. On a 409 with retry allowed, it
    // re-downloads, merges, and calls itself with retryOnConflict false, so a second conflict
    // fails rather than looping. Any other failure fails at once.
    private fun uploadShared(
        runGeneration: Long,
        repository: LocalHaocaiRepository,
        baseRevision: Int,
        retryOnConflict: Boolean
    ) {
        if (!isCurrent(runGeneration)) return
        val version = repository.sharedChangeVersion
        val snapshot: JSONObject = repository.exportCloudSnapshot()
        cloud.uploadBusinessSnapshot(snapshot, baseRevision) { upload ->
            if (!isCurrent(runGeneration)) return@uploadBusinessSnapshot
            if (upload.ok) {
                repository.markSharedSyncSuccess(upload.revision, version)
                return@uploadBusinessSnapshot succeed(
                    runGeneration,
                    repository,
                    upload.revision,
                    upload.message
                )
            }
            val canRetry = retryOnConflict && upload.statusCode == 409
            if (!canRetry) return@uploadBusinessSnapshot fail(runGeneration, repository, upload.message)
            // Shows the server's current revision when the 409 reply carries one, otherwise the
            // base revision.
            publish(
                CloudSyncStatus(
                    CloudSyncState.MERGING,
                    "检测到同事刚更新了数据，正在自动合并后重试。",
                    hasPending = true,
                    revision = upload.currentRevision ?: baseRevision
                ),
                runGeneration
            )
            cloud.downloadBusinessSnapshot { latest ->
                if (!isCurrent(runGeneration)) return@downloadBusinessSnapshot
                if (!latest.ok) return@downloadBusinessSnapshot fail(runGeneration, repository, latest.message)
                // This path is reached only with write permission and pending shared changes, so
                // deletions depend on delete permission alone.
                repository.mergeCloudSnapshot(
                    latest.payload,
                    preferLocal = true,
                    applyPendingDeletions = cloud.canDeleteSharedData
                )
                uploadShared(runGeneration, repository, latest.revision, retryOnConflict = false)
            }
        }
    }

    // Changes still pending after the run turn the result into QUEUED with an appended note, and
    // finish then schedules another run.
    private fun succeed(
        runGeneration: Long,
        repository: LocalHaocaiRepository,
        revision: Int,
        message: String
    ) {
        finish(
            runGeneration,
            CloudSyncStatus(
                state = if (repository.hasPendingChanges) CloudSyncState.QUEUED else CloudSyncState.SUCCESS,
                message = if (repository.hasPendingChanges) "$message 同步期间又产生了新修改，将继续补传。" else message,
                hasPending = repository.hasPendingChanges,
                revision = revision,
                lastSyncedAtMillis = System.currentTimeMillis()
            )
        )
    }

    // Records the error in the repository. It reports SIGNED_OUT instead of ERROR if the login was
    // lost during the run; either state keeps finish from rerunning for pending changes alone.
    private fun fail(runGeneration: Long, repository: LocalHaocaiRepository, message: String) {
        if (!isCurrent(runGeneration)) return
        repository.markSyncError(message)
        if (!cloud.isLoggedIn) {
            return finish(
                runGeneration,
                CloudSyncStatus(
                    CloudSyncState.SIGNED_OUT,
                    "登录状态已失效，已切回隔离的本地工作区；请重新登录后同步。",
                    hasPending = repository.hasPendingChanges,
                    revision = repository.remoteRevision
                )
            )
        }
        finish(
            runGeneration,
            CloudSyncStatus(
                CloudSyncState.ERROR,
                "$message 本地数据未丢失，联网后可继续同步。",
                hasPending = repository.hasPendingChanges,
                revision = repository.remoteRevision
            )
        )
    }

    // An invalidated run returns here untouched, leaving lease and callbacks to invalidate. A
    // rerun is wanted when syncNow arrived during the run, or when the run did not end in ERROR or
    // SIGNED_OUT and changes are still pending. For example, ERROR with rerunRequested still
    // reruns, while SUCCESS with nothing pending does not.
    private fun finish(runGeneration: Long, status: CloudSyncStatus) {
        val callbacks: List<(CloudSyncStatus) -> Unit>
        val shouldRerun: Boolean
        val workspaceToRelease: String?
        synchronized(lock) {
            if (runGeneration != generation) return
            running = false
            workspaceToRelease = leasedWorkspaceId
            leasedWorkspaceId = null
            callbacks = waitingCallbacks.toList()
            waitingCallbacks.clear()
            shouldRerun = rerunRequested ||
                (
                    status.state != CloudSyncState.ERROR &&
                        status.state != CloudSyncState.SIGNED_OUT &&
                        repositoryProvider().hasPendingChanges
                )
            rerunRequested = false
        }
        // The lease is released after leaving the lock, so the gate's own monitor is never taken
        // while this one is held.
        workspaceToRelease?.let(CloudSyncExecutionGate::release)
        publish(status, runGeneration)
        mainHandler.post {
            if (!isCurrent(runGeneration)) return@post
            callbacks.forEach { callback -> callback(status) }
            // Going through schedule(500) lets the rerun be debounced together with edit-triggered
            // schedules.
            if (autoRerun && shouldRerun && cloud.isLoggedIn) schedule(500L)
        }
    }

    // The generation is checked when the post runs on the main thread, not when it is queued.
    private fun publish(status: CloudSyncStatus, expectedGeneration: Long? = null) {
        mainHandler.post {
            if (expectedGeneration == null || isCurrent(expectedGeneration)) onStatus(status)
        }
    }

    // Locked because invalidate may change generation from another thread.
    private fun isCurrent(expectedGeneration: Long): Boolean = synchronized(lock) {
        expectedGeneration == generation
    }

    // Removes only the pending automatic run; a run already in progress continues.
    fun cancelScheduled() {
        mainHandler.removeCallbacks(automaticSync)
    }

    // Bumping generation makes every later step, status post and finish of the current run return
    // early. For that reason the lease is released here, and waiting callbacks are dropped without
    // being called.
    fun invalidate() {
        mainHandler.removeCallbacks(automaticSync)
        var workspaceToRelease: String? = null
        synchronized(lock) {
            generation += 1L
            running = false
            rerunRequested = false
            workspaceToRelease = leasedWorkspaceId
            leasedWorkspaceId = null
            waitingCallbacks.clear()
        }
        workspaceToRelease?.let(CloudSyncExecutionGate::release)
    }
}
