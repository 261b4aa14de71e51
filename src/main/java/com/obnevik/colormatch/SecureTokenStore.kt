package com.obnevik.colormatch

import android.content.Context

/**
 * Keeps the cloud access token in app-private storage. read returns "" when none is stored.
 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(): String = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()

    fun write(value: String) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, value).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).apply()
    }

    private companion object {
        const val PREFS_NAME = "haocai-cloud-secure"
        const val KEY_ACCESS_TOKEN = "access-token"
    }
}
