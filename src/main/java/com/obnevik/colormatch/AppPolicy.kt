package com.obnevik.colormatch

/**
 * The cloud API base is one setting: the system property "colormatch.api.base", defaulting to
 * the production URL. serverUrl and the auth calls both read it, so runs and tests can point the
 * client at another server. The value has no trailing '/'; callers append "/api/...".
 */
object AppPolicy {
    private const val API_BASE_PROPERTY = "colormatch.api.base"
    private const val DEFAULT_API_BASE_URL = "https://api.colorcloud.example"

    val API_BASE_URL: String
        get() = System.getProperty(API_BASE_PROPERTY, DEFAULT_API_BASE_URL)

    val AUTH_API_BASE_URLS: List<String>
        get() = listOf(API_BASE_URL)
}
