package com.obnevik.colormatch

import android.content.Context
import java.lang.management.ManagementFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the cloud jobs rest on: conflict merge-and-retry and the background sync path. */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    @get:Rule
    val cloudServer = FreshCloudServer()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Waits for the reply of a client call (they answer on their own threads). */
    private fun <T> reply(call: ((T) -> Unit) -> Unit): T {
        val replies = LinkedBlockingQueue<T>()
        call { replies.put(it) }
        return replies.poll(15, TimeUnit.SECONDS) ?: error("no reply")
    }

    /** The first user of the fresh server: owner and admin, so it may write the shared library. */
    private fun signedInClient(): CloudBackendClient {
        val cloud = CloudBackendClient(context)
        val code = reply<CloudResult> { cloud.sendSmsCode("13800138000", "", it) }.message.substringAfter("调试验证码：")
        assertTrue(reply<CloudResult> { cloud.verifySms("13800138000", code, "", "", it) }.ok)
        return cloud
    }

    private fun sync(coordinator: CloudSyncCoordinator): CloudSyncStatus {
        var done: CloudSyncStatus? = null
        coordinator.syncNow { done = it }
        Ui.waitUntil { done != null }
        return done!!
    }

    @Test
    fun aStaleUploadGets409AndIsMergedAndRetried() {
        val cloud = signedInClient()
        // Two devices of one account: the second has storage (and sync gate) of its own.
        val first = LocalHaocaiRepository(context, cloud.workspaceId)
        val second = LocalHaocaiRepository(context, "second-device")
        val statuses = mutableListOf<CloudSyncState>()
        val firstSync = CloudSyncCoordinator(cloud, { first }, autoRerun = false)
        val secondSync = CloudSyncCoordinator(cloud, { second }, autoRerun = false) { statuses += it.state }
        first.addFactoryColorCard("A-1", "一号机色卡", LabColor(50.0, 0.0, 0.0), "")
        second.addFactoryColorCard("B-1", "二号机色卡", LabColor(60.0, 5.0, 5.0), "")
        // Holding the second coordinator's lock stops its run right after its download, so the
        // first device uploads in between and the second one's base revision is stale.
        val lock = CloudSyncCoordinator::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(secondSync)
        var secondDone: CloudSyncStatus? = null
        synchronized(lock) {
            secondSync.syncNow { secondDone = it }
            Ui.waitUntil {
                ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)
                    .any { it.lockInfo?.identityHashCode == System.identityHashCode(lock) }
            }
            assertEquals(CloudSyncState.SUCCESS, sync(firstSync).state)
        }
        Ui.waitUntil { secondDone != null }
        assertEquals(CloudSyncState.SUCCESS, secondDone!!.state)
        assertTrue(CloudSyncState.MERGING in statuses)
        assertEquals(2, second.remoteRevision)
        sync(firstSync)
        assertEquals(2, first.enterpriseFactoryColorCount)
    }

    @Test
    fun aSyncMarkedDoneWithoutAVersionLeavesNoSharedChangePending() {
        val repository = LocalHaocaiRepository(context, "marked-device")
        repository.addFactoryColorCard("M-1", "共享修改", LabColor(40.0, 0.0, 0.0), "")
        repository.saveRecord(MeasurementRecord("m-1", LabColor(40.0, 0.0, 0.0), "M-1", 0.0, "", 1L, "个人修改"))
        repository.markSyncSuccess(3)
        assertFalse(repository.hasPendingSharedChanges)
        assertEquals(3, repository.remoteRevision)
    }

    @Test
    fun theSchedulerRunsTheWorkerWhichSyncs() {
        val cloud = signedInClient()
        context.getSharedPreferences("obnevik-privacy-consent", Context.MODE_PRIVATE)
            .edit().putString("accepted-version", "2026-08-08-v5").commit()
        val repository = LocalHaocaiRepository(context, cloud.workspaceId)
        repository.addFactoryColorCard("W-1", "后台同步", LabColor(70.0, 0.0, 0.0), "")
        CloudSyncScheduler.enqueue(context, CloudSyncTrigger.SYNC_FAILURE)
        Ui.waitUntil { repository.remoteRevision == 1 }
        assertFalse(repository.hasPendingChanges)
    }
}
