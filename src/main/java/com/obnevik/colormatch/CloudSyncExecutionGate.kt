package com.obnevik.colormatch

/**
 * Process-wide guard that lets only one sync run at a time per cloud workspace.
 */
object CloudSyncExecutionGate {
    private val activeWorkspaces = mutableSetOf<String>()

    @Synchronized
    fun tryAcquire(workspaceId: String): Boolean {
        // Blank ids are never acquired, so a blank workspace always reports busy.
        val normalized = workspaceId.trim()
        if (normalized.isEmpty() || normalized in activeWorkspaces) return false
        activeWorkspaces += normalized
        return true
    }

    @Synchronized
    fun release(workspaceId: String) {
        // Trimmed to match the key stored by tryAcquire.
        activeWorkspaces -= workspaceId.trim()
    }
}
