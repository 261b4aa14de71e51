package com.obnevik.colormatch

/**
 * Mainland China mobile numbers: 11 digits, "1", then 3 to 9, then 9 more digits.
 */
object PhoneNumberPolicy {
    private val MAINLAND_MOBILE = Regex("^1[3-9]\\d{9}$")

    /**
     * Drops spaces and hyphens, then a leading "+86"; for example "+86 138-0013-8000" gives
     * "13800138000".
     */
    fun normalizeMainlandMobile(value: String): String =
        value.filterNot { it.isWhitespace() || it == '-' }.removePrefix("+86")

    fun isValidMainlandMobile(value: String): Boolean = MAINLAND_MOBILE.matches(value)
}
