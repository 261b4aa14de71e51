package com.obnevik.colormatch

/**
 * Input rules for the two-step password registration. Text fields are trimmed, the phone is
 * normalized, and the password is kept exactly as typed.
 */
object PasswordRegistrationPolicy {
    private val USERNAME = Regex("^[A-Za-z0-9._@-]{3,40}$")

    fun validateStart(
        username: String,
        displayName: String,
        phone: String,
        password: String,
        confirmation: String,
        inviteCode: String,
    ): PasswordRegistrationRequest {
        val cleanUsername = username.trim()
        val cleanDisplayName = displayName.trim()
        val cleanPhone = PhoneNumberPolicy.normalizeMainlandMobile(phone)
        val error = when {
            !USERNAME.matches(cleanUsername) -> "登录账号需为 3–40 位字母、数字或 . _ - @。"
            cleanDisplayName.isBlank() || cleanDisplayName.length > 40 -> "请输入 1–40 个字符的姓名或昵称。"
            !PhoneNumberPolicy.isValidMainlandMobile(cleanPhone) ->
                "请输入正确的中国大陆手机号，可包含 +86、空格或连字符。"
            password.length !in 8..128 -> "登录密码至少 8 位。"
            password != confirmation -> "两次输入的密码不一致。"
            else -> ""
        }
        if (error.isNotEmpty()) return PasswordRegistrationRequest(false, error)
        return PasswordRegistrationRequest(
            ok = true,
            username = cleanUsername,
            displayName = cleanDisplayName,
            phone = cleanPhone,
            password = password,
            inviteCode = inviteCode.trim(),
        )
    }

    /**
     * The challenge id must be non-blank and the code 4 to 8 ASCII digits, as for SMS login.
     */
    fun isValidVerification(challengeId: String, code: String): Boolean =
        challengeId.isNotBlank() && code.length in 4..8 && code.all { it in '0'..'9' }
}
