/*
 * Support contact details, each a sanitized string defaulting to "".
 */
package com.obnevik.colormatch

data class PublicSupport(
    val helpText: String = "",
    val phone: String = "",
    val email: String = "",
    val wechat: String = "",
    val serviceHours: String = "",
) {
    /**
     * False for a default instance, and true once any field is non-blank.
     */
    val hasVisibleContent: Boolean
        get() = helpText.isNotBlank() || phone.isNotBlank() || email.isNotBlank() ||
            wechat.isNotBlank() || serviceHours.isNotBlank()
}
