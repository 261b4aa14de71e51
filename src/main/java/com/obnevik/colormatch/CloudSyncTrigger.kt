/*
 * Reasons a sync is scheduled; each selects delay and replace behaviour.
 */
package com.obnevik.colormatch

enum class CloudSyncTrigger { APP_START, SIGN_IN, LOCAL_CHANGE, SYNC_FAILURE }
