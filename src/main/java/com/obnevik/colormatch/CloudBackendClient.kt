/*
 * Wraps the app's cloud HTTP API: phone and password sign-in and registration, the cached session,
 * shared snapshot sync and backups, personal measurement records, formula evidence images, and
 * member and permission administration. Session facts are kept in SharedPreferences and the bearer
 * token in SecureTokenStore, and both are mirrored into volatile fields so getters like isLoggedIn
 * and the capability flags need no I/O. Each public operation checks its input first and calls
 * back at once on the caller's thread when that fails. Otherwise it starts a new Thread that sends
 * JSON through openConnection and readJsonResponse and calls back on that worker thread. Errors
 * become user text through cleanError, and a 401 on the data and admin calls wipes the session via
 * handleAuthFailure.
 */
package com.obnevik.colormatch

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Base64
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.Locale
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor reads preferences and the secure token store on the calling thread. The token
 * store is handed only the application context.
 */
class CloudBackendClient(context: Context) {
    /**
     * This private preferences file holds the profile, capabilities and home content written by
     * saveAccount and saveContent. The live token is never written here; it goes through
     * secureTokenStore.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val secureTokenStore = SecureTokenStore(context.applicationContext)
    /**
     * True when the installed app has FLAG_DEBUGGABLE set. It is only passed to
     * StorefrontUiPolicy.smsCodeStatus, so the SMS status text can depend on the build type.
     */
    private val isDebugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * This is loaded once at construction, so later reads skip the secure store. It is volatile
     * because saveAccount and clearSession write it from worker threads while getters read it from
     * any thread.
     */
    @Volatile
    private var cachedAccessToken: String = secureTokenStore.read()

    /**
     * The stored JSON array text is parsed once here. The "[]" default gives an empty set on first
     * launch, before any account has been saved.
     */
    @Volatile
    private var cachedCapabilities: Set<String> = parseCapabilities(prefs.getString(KEY_CAPABILITIES, "[]").orEmpty())

    /**
     * Runs on every construction. It pins the stored server URL to the fixed base and deletes the
     * legacy token key, so no token is left under that preference key.
     */
    init {
        prefs.edit()
            .putString(KEY_SERVER_URL, AppPolicy.API_BASE_URL)
            .remove(KEY_LEGACY_API_TOKEN)
            .apply()
    }

    /**
     * The getter always returns AppPolicy.API_BASE_URL, so every authenticated URL built below
     * starts from that constant, whatever is stored under KEY_SERVER_URL.
     */
    var serverUrl: String
        get() = AppPolicy.API_BASE_URL
        set(value) {
            prefs.edit().putString(KEY_SERVER_URL, AppPolicy.API_BASE_URL).apply()
        }

    /**
     * saveAccount overwrites this with the server's username on each sign-in or refresh. The
     * setter trims before storing.
     */
    var username: String
        get() = prefs.getString(KEY_USERNAME, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_USERNAME, value.trim()).apply()
        }

    /**
     * These read preferences on every access, so they reflect the last saveAccount or
     * clearSession. After clearSession they fall back to "" or false.
     */
    val phone: String get() = prefs.getString(KEY_PHONE, "").orEmpty()
    val phoneVerified: Boolean get() = prefs.getBoolean(KEY_PHONE_VERIFIED, false)
    val userId: String get() = prefs.getString(KEY_USER_ID, "").orEmpty()
    val displayName: String get() = prefs.getString(KEY_DISPLAY_NAME, "").orEmpty()
    val role: String get() = prefs.getString(KEY_ROLE, "").orEmpty()
    val isOwner: Boolean get() = prefs.getBoolean(KEY_IS_OWNER, false)
    val organizationId: String get() = prefs.getString(KEY_ORGANIZATION_ID, "").orEmpty()
    val organizationName: String get() = prefs.getString(KEY_ORGANIZATION_NAME, "").orEmpty()
    /**
     * Served from the volatile cache rather than preferences. saveAccount and clearSession replace
     * the whole set at once, so a reader never sees a half-updated set.
     */
    val capabilities: Set<String> get() = cachedCapabilities
    /**
     * All three values must be non-blank. For example, a token with a cleared organizationId
     * counts as signed out, and every method guarded by isLoggedIn refuses before any network
     * call.
     */
    val isLoggedIn: Boolean get() = accessToken.isNotBlank() && userId.isNotBlank() && organizationId.isNotBlank()
    /**
     * Signed in with organizationId "o1" and userId "u7", this gives "o1::u7". Signed out, every
     * user shares LOCAL_WORKSPACE_ID.
     */
    val workspaceId: String
        get() = if (isLoggedIn) "$organizationId::$userId" else LOCAL_WORKSPACE_ID
    /**
     * These flags only test membership in the cached set and do not check isLoggedIn themselves.
     * clearSession empties the set, so all of them turn false after sign-out.
     */
    val canReadSharedData: Boolean get() = hasCapability("snapshot.read") || hasCapability("library.read")
    val canWriteSharedData: Boolean get() = hasCapability("snapshot.write")
    val canRestoreBackups: Boolean get() = hasCapability("snapshot.restore")
    val canManageMembers: Boolean get() = hasCapability("members.manage")
    val canDeleteSharedData: Boolean get() = hasCapability("library.delete")

    /**
     * Unlike the shared-data flags, the formula flags also require isLoggedIn. The broad
     * "formula.read" grants both index and detail reads, and "formula.write" grants both import
     * and learning management. Evidence reads need their own exact capability.
     */
    val canReadFormulaIndex: Boolean
        get() = isLoggedIn && (hasCapability("formula.index.read") || hasCapability("formula.read"))

    val canReadFormulaDetails: Boolean
        get() = isLoggedIn && (hasCapability("formula.detail.read") || hasCapability("formula.read"))

    val canReadFormulaEvidence: Boolean
        get() = isLoggedIn && hasCapability("formula.evidence.read")

    val canImportFormulas: Boolean
        get() = isLoggedIn && (hasCapability("formula.import") || hasCapability("formula.write"))

    val canManageFormulaLearning: Boolean
        get() = isLoggedIn && (
            hasCapability("formula.learning.manage") || hasCapability("formula.write")
            )

    /**
     * Passes the current session facts, including the session's workspaceId next to the caller's
     * activeWorkspaceId, to SmartMixAccessPolicy, which returns the decision.
     */
    fun smartMixAccess(activeWorkspaceId: String): SmartMixAccessDecision = SmartMixAccessPolicy.evaluate(
        signedIn = isLoggedIn,
        role = role,
        isOwner = isOwner,
        capabilities = capabilities,
        activeWorkspaceId = activeWorkspaceId,
        currentWorkspaceId = workspaceId,
    )
    /**
     * With username "staff01" and no phone this is true. If the username equals the stored phone,
     * the account counts as phone-only and this is false; changePassword uses that to refuse.
     */
    val usesPasswordLogin: Boolean get() = username.isNotBlank() && (phone.isBlank() || username != phone)

    /**
     * The hero getters fall back to built-in text when nothing is stored, while the notice getters
     * fall back to "". saveContent rewrites all four from bootstrap content.
     */
    val homeHeroTitle: String get() = prefs.getString(KEY_HOME_HERO_TITLE, "粉末涂料调色系统") ?: "粉末涂料调色系统"
    val homeHeroBody: String get() = prefs.getString(KEY_HOME_HERO_BODY, "测色 · 找色 · 配方 · 灰度建库") ?: "测色 · 找色 · 配方 · 灰度建库"
    val homeNoticeTitle: String get() = prefs.getString(KEY_HOME_NOTICE_TITLE, "").orEmpty()
    val homeNoticeBody: String get() = prefs.getString(KEY_HOME_NOTICE_BODY, "").orEmpty()

    /**
     * The setter writes the secure store before updating the cache, so the cache never holds a
     * token that was not persisted. It has no public access; only saveAccount sets it.
     */
    private var accessToken: String
        get() = cachedAccessToken
        set(value) {
            secureTokenStore.write(value)
            cachedAccessToken = value
        }

    /**
     * An exact, case-sensitive match against the cached capability strings.
     */
    fun hasCapability(value: String): Boolean = value in capabilities

    fun sendSmsCode(
        phoneNumber: String,
        inviteCode: String = "",
        callback: (CloudResult) -> Unit,
    ) {
        // Normalization runs before the validity check, so input with a country prefix, spaces or
        // hyphens is accepted if the remaining digits form a valid mainland mobile number.
        val normalized = PhoneNumberPolicy.normalizeMainlandMobile(phoneNumber)
        if (!PhoneNumberPolicy.isValidMainlandMobile(normalized)) {
            // Validation failures call back synchronously on the caller's thread, with no network
            // request.
            callback(
                CloudResult(
                    false,
                    "请输入正确的中国大陆手机号，可包含 +86、空格或连字符。",
                ),
            )
            return
        }
        // Goes through the async helper, so a failure message gets this prefix and a 401 would
        // clear the session.
        async(callback, "验证码发送失败") {
            val payload = JSONObject()
                .put("phone", normalized)
                .put("invite_code", inviteCode.trim())
            // postAuthJson may try several auth base URLs, unlike the signed-in calls.
            val data = postAuthJson("/api/auth/sms/send", payload)
            // optString gives "" when the response has no debugCode. The policy picks the status
            // text from that value and isDebugBuild.
            CloudResult(true, StorefrontUiPolicy.smsCodeStatus(data.optString("debugCode"), isDebugBuild))
        }
    }

    fun verifySms(
        phoneNumber: String,
        code: String,
        displayNameInput: String,
        inviteCode: String,
        callback: (CloudResult) -> Unit,
    ) {
        val normalized = PhoneNumberPolicy.normalizeMainlandMobile(phoneNumber)
        val normalizedCode = code.trim()
        // The code must be 4 to 8 ASCII digits after trimming. "12345" passes, while "12a4" and
        // "123" are rejected here.
        if (
            !PhoneNumberPolicy.isValidMainlandMobile(normalized) ||
            normalizedCode.length !in 4..8 ||
            normalizedCode.any { it !in '0'..'9' }
        ) {
            callback(CloudResult(false, "请填写正确的手机号码和验证码。"))
            return
        }
        // A bare Thread is used instead of async so the success message can read the newly saved
        // profile. Failures here do not call handleAuthFailure, because there is no session yet to
        // clear.
        Thread {
            runCatching {
                val payload = JSONObject()
                    .put("phone", normalized)
                    .put("code", normalizedCode)
                    .put("display_name", displayNameInput.trim())
                    .put("invite_code", inviteCode.trim())
                    .put("privacy_version", "2026-08-08-v5")
                val data = postAuthJson("/api/auth/sms/verify", payload)
                // Both getJSONObject and getString throw when their key is missing. Both run
                // before saveAccount, so a response without a user or token stores nothing and
                // ends in the failure branch.
                saveAccount(data.getJSONObject("user"), data.getString("accessToken"))
                // organizationName and displayName are read back from preferences that saveAccount
                // just edited. apply updates the in-memory values at once, so the new account's
                // names appear here.
                val message = if (data.optBoolean("created", false)) {
                    "注册成功，已进入 ${organizationName.ifBlank { "企业空间" }}。"
                } else {
                    "登录成功：${displayName.ifBlank { username }}"
                }
                CloudResult(true, message)
            }.onSuccess(callback).onFailure { error ->
                callback(CloudResult(false, "登录失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun startPasswordRegistration(
        username: String,
        displayName: String,
        phone: String,
        password: String,
        confirmation: String,
        inviteCode: String,
        callback: (CloudPasswordRegistrationStartResult) -> Unit,
    ) {
        // PasswordRegistrationPolicy does all field checks and returns normalized values, which
        // are sent below in place of the raw arguments.
        val request = PasswordRegistrationPolicy.validateStart(
            username = username,
            displayName = displayName,
            phone = phone,
            password = password,
            confirmation = confirmation,
            inviteCode = inviteCode,
        )
        if (!request.ok) {
            callback(CloudPasswordRegistrationStartResult(false, request.errorMessage))
            return
        }
        // This first step only asks for a code and gets a challenge back. No account or token is
        // stored until verifyPasswordRegistration succeeds.
        Thread {
            runCatching {
                val payload = JSONObject()
                    .put("username", request.username)
                    .put("display_name", request.displayName)
                    .put("phone", request.phone)
                    .put("password", request.password)
                    .put("invite_code", request.inviteCode)
                    .put("privacy_version", "2026-08-08-v5")
                val data = postAuthJson("/api/auth/register/password/start", payload)
                // challengeId is required: getString throws without it, which turns the whole call
                // into a failure. expiresIn defaults to 0 and the message to built-in text.
                CloudPasswordRegistrationStartResult(
                    ok = true,
                    message = data.optString("message", "验证码已发送，验证通过后才会创建账号。"),
                    challengeId = data.getString("challengeId"),
                    expiresIn = data.optInt("expiresIn", 0),
                    debugCode = data.optString("debugCode"),
                )
            }.onSuccess(callback).onFailure { error ->
                callback(
                    CloudPasswordRegistrationStartResult(
                        false,
                        "注册验证码发送失败：${cleanError(error)}",
                    ),
                )
            }
        }.start()
    }

    fun verifyPasswordRegistration(
        challengeId: String,
        code: String,
        callback: (CloudResult) -> Unit,
    ) {
        // Both values are trimmed before the policy check and are sent in trimmed form.
        val id = challengeId.trim()
        val normalizedCode = code.trim()
        if (!PasswordRegistrationPolicy.isValidVerification(id, normalizedCode)) {
            callback(CloudResult(false, "注册验证信息或短信验证码格式不正确。"))
            return
        }
        Thread {
            runCatching {
                val payload = JSONObject()
                    .put("challenge_id", id)
                    .put("code", normalizedCode)
                val data = postAuthJson("/api/auth/register/password/verify", payload)
                // This stores the session exactly as SMS sign-in does, so the success text can
                // read the new organization name.
                saveAccount(data.getJSONObject("user"), data.getString("accessToken"))
                CloudResult(
                    true,
                    "账号注册成功，手机号已验证并进入 ${organizationName.ifBlank { "企业空间" }}。",
                )
            }.onSuccess(callback).onFailure { error ->
                callback(CloudResult(false, "账号注册失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun login(user: String, password: String, callback: (CloudResult) -> Unit) {
        // The blank check applies to both fields as typed. Below, only the username is trimmed and
        // the password is sent exactly as entered.
        if (user.isBlank() || password.isBlank()) {
            callback(CloudResult(false, "请输入员工账号和密码。"))
            return
        }
        Thread {
            runCatching {
                val payload = JSONObject()
                    .put("username", user.trim())
                    .put("password", password)
                    .put("privacy_version", "2026-08-08-v5")
                val data = postAuthJson("/api/auth/login", payload)
                saveAccount(data.getJSONObject("user"), data.getString("accessToken"))
                // The success text shows the display name, or the username when that is blank,
                // plus roleLabel of the stored role.
                CloudResult(true, "登录成功：${displayName.ifBlank { username }}（${roleLabel(role)}）")
            }.onSuccess(callback).onFailure { error ->
                callback(CloudResult(false, "登录失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun logout() {
        // A purely local sign-out with no server request. The token and all profile keys are
        // dropped.
        clearSession()
    }

    fun deleteAccount(callback: (CloudResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudResult(false, "当前没有已登录账号。"))
            return
        }
        async(callback, "注销失败") {
            // deleteJson does not fall back to other URLs. clearSession runs only after the server
            // accepts the delete; if the delete fails, the session stays unless the error was a
            // 401.
            deleteJson("$serverUrl/api/me", authenticated = true)
            clearSession()
            CloudResult(true, "账号及该账号的个人测色记录已删除。")
        }
    }

    fun refreshAccount(callback: (CloudResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudResult(false, "请先登录员工账号。"))
            return
        }
        async(callback, "账号信息刷新失败") {
            // No token is passed, so saveAccount keeps the current token and only refreshes
            // profile and capabilities.
            saveAccount(getJson("$serverUrl/api/me", authenticated = true))
            CloudResult(true, "账号和企业权限已刷新。")
        }
    }

    fun refreshBootstrap(callback: (CloudResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudResult(false, "请先登录员工账号。"))
            return
        }
        async(callback, "企业配置读取失败") {
            val data = getJson("$serverUrl/api/bootstrap", authenticated = true)
            // The user object is optional in the bootstrap response. The profile is updated only
            // when it is present, while content is handled on every success.
            data.optJSONObject("user")?.let { saveAccount(it) }
            saveContent(data.optJSONArray("content"))
            CloudResult(true, "企业配置已更新。")
        }
    }

    fun updateDisplayName(value: String, callback: (CloudResult) -> Unit) {
        val name = value.trim()
        // The 1–40 limit counts UTF-16 code units. Input checks run before the sign-in check, so
        // an empty name is reported even when signed out.
        if (name.isBlank() || name.length > 40) {
            callback(CloudResult(false, "请输入 1–40 个字符的姓名或昵称。"))
            return
        }
        if (!isLoggedIn) {
            callback(CloudResult(false, "请先登录员工账号。"))
            return
        }
        async(callback, "资料更新失败") {
            val data = patchJson(
                "$serverUrl/api/me",
                JSONObject().put("display_name", name),
                authenticated = true,
            )
            // The server's stored name is preferred and falls back to the trimmed input. Only the
            // display name preference changes; nothing else is re-fetched.
            val savedName = data.optString("displayName", name)
            prefs.edit().putString(KEY_DISPLAY_NAME, savedName).apply()
            CloudResult(true, "姓名或昵称已更新为：$savedName")
        }
    }

    fun changePassword(currentPassword: String, newPassword: String, confirmation: String, callback: (CloudResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudResult(false, "请先登录员工账号。"))
            return
        }
        // Phone-only accounts are refused here before the length check, so they never see a
        // password prompt error.
        if (!usesPasswordLogin) {
            callback(CloudResult(false, "手机号账号使用短信验证码登录，无需设置密码。"))
            return
        }
        // The new password must be 8 to 128 characters. The current password only has to be
        // non-blank, because the server checks it.
        if (currentPassword.isBlank() || newPassword.length !in 8..128) {
            callback(CloudResult(false, "请输入当前密码，新密码至少 8 位。"))
            return
        }
        if (newPassword != confirmation) {
            callback(CloudResult(false, "两次输入的新密码不一致。"))
            return
        }
        async(callback, "密码修改失败") {
            val data = postJson(
                "$serverUrl/api/me/password",
                JSONObject().put("current_password", currentPassword).put("new_password", newPassword),
                authenticated = true,
            )
            CloudResult(true, data.optString("message", "登录密码已更新。"))
        }
    }

    fun downloadBusinessSnapshot(callback: (CloudSnapshotResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudSnapshotResult(false, "请先登录员工账号。"))
            return
        }
        Thread {
            runCatching {
                // A missing payload becomes an empty object and a missing revision becomes 0, so
                // callers always get non-null values on success.
                val data = getJson("$serverUrl/api/sync/snapshot", authenticated = true)
                CloudSnapshotResult(
                    ok = true,
                    message = "已读取企业共享数据。",
                    payload = data.optJSONObject("payload") ?: JSONObject(),
                    revision = data.optInt("revision", 0),
                    contentHash = data.optString("contentHash"),
                    updatedAt = data.optLong("updatedAt", 0L),
                )
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                // statusCode is filled only for HTTP errors. Network exceptions leave it null.
                callback(CloudSnapshotResult(false, "读取云端失败：${cleanError(error)}", statusCode = (error as? CloudHttpException)?.status))
            }
        }.start()
    }

    fun uploadBusinessSnapshot(
        snapshot: JSONObject,
        baseRevision: Int,
        force: Boolean = false,
        callback: (CloudSnapshotResult) -> Unit,
    ) {
        if (!isLoggedIn) {
            callback(CloudSnapshotResult(false, "请先登录员工账号。"))
            return
        }
        // A read-only account is stopped locally, with no upload attempt.
        if (!canWriteSharedData) {
            callback(CloudSnapshotResult(false, "当前账号只有查看权限，不能修改企业共享库。"))
            return
        }
        Thread {
            runCatching {
                // base_revision is the revision this snapshot was built from. force and the client
                // timestamp go to the server unchanged.
                val payload = JSONObject()
                    .put("payload", snapshot)
                    .put("client_updated_at", System.currentTimeMillis())
                    .put("base_revision", baseRevision)
                    .put("force", force)
                val data = putJson("$serverUrl/api/sync/snapshot", payload, authenticated = true)
                // The server's "unchanged" flag only changes the message. The result is a success
                // either way.
                val message = if (data.optBoolean("unchanged", false)) {
                    "企业共享数据与云端一致。"
                } else {
                    "企业色卡、配方、颜料和学习数据已安全保存到云端。"
                }
                // The returned payload is the local snapshot that was sent. The revision falls
                // back to baseRevision when the response has none.
                CloudSnapshotResult(
                    ok = true,
                    message = message,
                    payload = snapshot,
                    revision = data.optInt("revision", baseRevision),
                    contentHash = data.optString("contentHash"),
                    updatedAt = data.optLong("updatedAt", System.currentTimeMillis()),
                )
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                // When the server's error detail carries currentRevision, it becomes both revision
                // and currentRevision, so a caller can re-download before retrying. Otherwise
                // revision stays baseRevision.
                val httpError = error as? CloudHttpException
                callback(
                    CloudSnapshotResult(
                        ok = false,
                        message = "上传云端失败：${cleanError(error)}",
                        revision = httpError?.currentRevision ?: baseRevision,
                        currentRevision = httpError?.currentRevision,
                        statusCode = httpError?.status,
                    ),
                )
            }
        }.start()
    }

    fun uploadFormulaEvidence(
        evidence: FormulaEvidence,
        bytes: ByteArray,
        callback: (CloudBinaryResult) -> Unit,
    ) {
        if (!isLoggedIn) {
            callback(CloudBinaryResult(false, "请先登录员工账号。"))
            return
        }
        if (!canImportFormulas) {
            callback(CloudBinaryResult(false, "当前账号不能上传配方原图。"))
            return
        }
        Thread {
            runCatching {
                // These checks run inside the thread, so an empty or oversized image reaches the
                // callback with the upload-failure prefix. The limit is 20 × 1024 × 1024 =
                // 20,971,520 bytes.
                if (bytes.isEmpty()) throw IllegalArgumentException("配方原图为空。")
                if (bytes.size > FORMULA_EVIDENCE_MAX_BYTES) throw IllegalArgumentException("配方原图超过 20 MB。")
                // The evidence id is URL-encoded because it forms a path segment.
                val encodedId = URLEncoder.encode(evidence.id, StandardCharsets.UTF_8.name())
                val connection = openConnection(
                    "$serverUrl/api/formulas/evidence/$encodedId",
                    method = "PUT",
                    authenticated = true,
                )
                // openConnection set a JSON Content-Type. It is overwritten below with the image's
                // MIME type, and image/jpeg is used when that is blank.
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", evidence.mimeType.ifBlank { "image/jpeg" })
                connection.setRequestProperty("X-Obnevik-Sha256", evidence.sha256)
                // The original file name may hold non-ASCII characters, so it travels as UTF-8
                // bytes in unwrapped Base64 to stay a valid single-line header value.
                connection.setRequestProperty(
                    "X-Obnevik-File-Name-Base64",
                    Base64.encodeToString(
                        evidence.originalFileName.toByteArray(StandardCharsets.UTF_8),
                        Base64.NO_WRAP,
                    ),
                )
                // The exact length is declared up front, so the body is streamed instead of
                // buffered, and the header matches the bytes written next.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
                // readJsonResponse turns non-2xx statuses into CloudHttpException and disconnects
                // the connection.
                val data = readJsonResponse(connection)
                val message = if (data.optBoolean("unchanged", false)) {
                    "云端已存在相同配方原图。"
                } else {
                    "配方原图已进入企业私有证据仓。"
                }
                // The server's id and hash are preferred when present. The caller's bytes and MIME
                // type are echoed back so it can cache the image without reading it again.
                CloudBinaryResult(
                    ok = true,
                    message = message,
                    evidenceId = data.optString("evidenceId", evidence.id),
                    sha256 = data.optString("sha256", evidence.sha256),
                    mimeType = evidence.mimeType,
                    bytes = bytes,
                )
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(
                    CloudBinaryResult(
                        false,
                        "上传配方原图失败：${cleanError(error)}",
                        evidence.id,
                    ),
                )
            }
        }.start()
    }

    fun downloadFormulaEvidence(
        evidence: FormulaEvidence,
        callback: (CloudBinaryResult) -> Unit,
    ) {
        if (!isLoggedIn) {
            callback(CloudBinaryResult(false, "请先登录员工账号。"))
            return
        }
        if (!canReadFormulaEvidence) {
            callback(CloudBinaryResult(false, "当前账号不能查看配方原图。"))
            return
        }
        Thread {
            runCatching {
                val encodedId = URLEncoder.encode(evidence.id, StandardCharsets.UTF_8.name())
                val connection = openConnection(
                    "$serverUrl/api/formulas/evidence/$encodedId",
                    method = "GET",
                    authenticated = true,
                )
                // This request expects raw image bytes rather than JSON, so readJsonResponse
                // cannot be used and the response is handled by hand inside try/finally.
                connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp")
                try {
                    val statusCode = connection.responseCode
                    // The error body is read with the small error limit and its "detail" string is
                    // preferred. With no detail it falls back to the raw body, then to a generic
                    // HTTP status text.
                    if (statusCode !in 200..299) {
                        val body = connection.errorStream?.use {
                            readUtf8Limited(it, MAX_ERROR_RESPONSE_BYTES)
                        }.orEmpty()
                        val message = runCatching { JSONObject(body).optString("detail") }.getOrDefault("")
                            .ifBlank {
                                if (body.isBlank()) "服务器返回 HTTP $statusCode" else body
                            }
                        throw CloudHttpException(statusCode, message, rawBody = body)
                    }
                    // contentLengthLong is -1 when the server sends no length, so the early
                    // rejection applies only to a declared length over 20,971,520 bytes.
                    if (
                        connection.contentLengthLong >= 0L &&
                        connection.contentLengthLong > FORMULA_EVIDENCE_MAX_BYTES
                    ) {
                        throw IllegalArgumentException("云端配方原图超过 20 MB。")
                    }
                    // The read is capped at the same limit. The size check below rejects any
                    // result over the limit, whatever the reader returned.
                    val bytes = connection.inputStream.use {
                        readBytesLimited(it, FORMULA_EVIDENCE_MAX_BYTES)
                    }
                    if (bytes.isEmpty()) throw IllegalArgumentException("云端配方原图为空。")
                    if (bytes.size > FORMULA_EVIDENCE_MAX_BYTES) {
                        throw IllegalArgumentException("云端配方原图超过 20 MB。")
                    }
                    CloudBinaryResult(
                        ok = true,
                        message = "已从企业私有证据仓读取原图。",
                        evidenceId = evidence.id,
                        sha256 = connection.getHeaderField("X-Obnevik-Sha256").orEmpty()
                            .ifBlank { evidence.sha256 },
                        mimeType = connection.contentType?.substringBefore(';')?.trim()
                            .orEmpty()
                            .ifBlank { evidence.mimeType },
                        bytes = bytes,
                    )
                } finally {
                    // Runs on success and on every throw above, so the connection is always
                    // released.
                    connection.disconnect()
                }
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(
                    CloudBinaryResult(
                        false,
                        "读取配方原图失败：${cleanError(error)}",
                        evidence.id,
                    ),
                )
            }
        }.start()
    }

    fun downloadMeasurementRecords(
        afterUpdatedAt: Long = 0L,
        afterId: String = "",
        callback: (CloudMeasurementsResult) -> Unit,
    ) {
        if (!isLoggedIn) {
            callback(CloudMeasurementsResult(false, "请先登录员工账号。"))
            return
        }
        Thread {
            runCatching {
                // Paging uses a keyset cursor made of updatedAt and id. The id is URL-encoded
                // because it is a query value, and a negative updatedAt is clamped to 0 below.
                val cursorId = URLEncoder.encode(afterId, StandardCharsets.UTF_8.name())
                val data = getJson(
                    "$serverUrl/api/measurement-records?limit=$MEASUREMENT_DOWNLOAD_PAGE_SIZE" +
                        "&after_updated_at=${afterUpdatedAt.coerceAtLeast(0)}&after_id=$cursorId",
                    authenticated = true,
                )
                val sourceItems = data.optJSONArray("items") ?: JSONArray()
                val items = JSONArray()
                // Server rows in snake_case are remapped into the local camelCase record shape
                // with a nested measuredLab. Entries that are not objects are skipped.
                for (index in 0 until sourceItems.length()) {
                    val item = sourceItems.optJSONObject(index) ?: continue
                    items.put(
                        JSONObject()
                            .put("id", item.optString("id"))
                            .put(
                                "measuredLab",
                                JSONObject()
                                    .put("l", item.optDouble("measured_l"))
                                    .put("a", item.optDouble("measured_a"))
                                    .put("b", item.optDouble("measured_b")),
                            )
                            .put("matchedColorNo", item.optString("matched_color_no"))
                            .put("deltaE", item.optDouble("delta_e"))
                            .put("deviceName", item.optString("device_name"))
                            .put("remark", item.optString("remark"))
                            .put("createdAtMillis", item.optLong("created_at")),
                    )
                }
                CloudMeasurementsResult(
                    ok = true,
                    message = "已读取 ${items.length()} 条个人测色记录。",
                    records = items,
                    nextUpdatedAt = data.optLong("nextUpdatedAt", afterUpdatedAt),
                    nextId = data.optString("nextId", afterId),
                    hasMore = data.optBoolean("hasMore", false),
                )
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(CloudMeasurementsResult(false, "读取测色记录失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun uploadMeasurementRecords(records: JSONArray, callback: (CloudResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudResult(false, "请先登录员工账号。"))
            return
        }
        Thread {
            runCatching {
                val items = JSONArray()
                for (index in 0 until records.length()) {
                    // This is the reverse of the download mapping. Records that are not objects or
                    // lack measuredLab are dropped and not counted in the message.
                    val item = records.optJSONObject(index) ?: continue
                    val lab = item.optJSONObject("measuredLab") ?: continue
                    items.put(
                        JSONObject()
                            .put("id", item.optString("id"))
                            .put("measured_l", lab.optDouble("l"))
                            .put("measured_a", lab.optDouble("a"))
                            .put("measured_b", lab.optDouble("b"))
                            .put("matched_color_no", item.optString("matchedColorNo"))
                            .put("delta_e", item.optDouble("deltaE"))
                            .put("device_name", item.optString("deviceName"))
                            .put("remark", item.optString("remark"))
                            .put("created_at", item.optLong("createdAtMillis")),
                    )
                }
                // All records go in a single bulk request, and the response body is not inspected.
                postJson("$serverUrl/api/measurement-records/bulk", JSONObject().put("items", items), authenticated = true)
                CloudResult(true, "已备份 ${items.length()} 条个人测色记录。")
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(CloudResult(false, "备份测色记录失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun listBackups(callback: (CloudBackupsResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudBackupsResult(false, "请先登录员工账号。"))
            return
        }
        Thread {
            runCatching {
                val data = getJson("$serverUrl/api/sync/backups", authenticated = true)
                val array = data.optJSONArray("items") ?: JSONArray()
                // Non-object entries are skipped, so the reported count is the number of parsed
                // backups.
                val items = (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    CloudBackup(
                        revision = item.optInt("revision"),
                        contentHash = item.optString("contentHash"),
                        updatedAt = item.optLong("updatedAt"),
                        updatedBy = item.optString("updatedBy"),
                    )
                }
                CloudBackupsResult(true, "已读取 ${items.size} 个云端备份。", items)
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(CloudBackupsResult(false, "读取备份失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun restoreBackup(revision: Int, callback: (CloudSnapshotResult) -> Unit) {
        // Only canRestoreBackups gates this call.
        if (!canRestoreBackups) {
            callback(CloudSnapshotResult(false, "只有企业管理员可以恢复云端备份。"))
            return
        }
        Thread {
            runCatching {
                val data = postJson(
                    "$serverUrl/api/sync/restore",
                    JSONObject().put("revision", revision),
                    authenticated = true,
                )
                // The response payload becomes the new local snapshot. A missing revision falls
                // back to the requested one, and a missing timestamp to the current time.
                CloudSnapshotResult(
                    ok = true,
                    message = "已恢复备份版本 $revision，并生成新的云端版本。",
                    payload = data.optJSONObject("payload") ?: JSONObject(),
                    revision = data.optInt("revision", revision),
                    updatedAt = data.optLong("updatedAt", System.currentTimeMillis()),
                )
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(CloudSnapshotResult(false, "恢复备份失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun listMembers(callback: (CloudMembersResult) -> Unit) {
        if (!canManageMembers) {
            callback(CloudMembersResult(false, "只有企业管理员可以查看成员与权限。"))
            return
        }
        Thread {
            runCatching {
                val data = getJson("$serverUrl/api/admin/users", authenticated = true)
                val array = data.optJSONArray("items") ?: JSONArray()
                // Defaults fill gaps in member rows: the display name falls back to the username,
                // the role to "viewer", and enabled to true.
                val members = (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    CloudMember(
                        id = item.optString("id"),
                        username = item.optString("username"),
                        phone = item.optString("phone"),
                        displayName = item.optString("display_name", item.optString("username")),
                        role = item.optString("role", "viewer"),
                        isOwner = item.optBoolean("is_owner", false),
                        enabled = item.optBoolean("enabled", true),
                        createdAtMillis = item.optLong("created_at"),
                        updatedAtMillis = item.optLong("updated_at"),
                    )
                }
                CloudMembersResult(true, "已读取 ${members.size} 个企业账号。", members)
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(CloudMembersResult(false, "读取企业成员失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun requestFormulaPermission(requestedRole: String, reason: String, callback: (CloudResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudResult(false, "请先登录企业账号。"))
            return
        }
        // Lowercasing with Locale.ROOT keeps the result independent of the device language, so "
        // Colorist " becomes "colorist". Only the two listed roles can be requested.
        val role = requestedRole.trim().lowercase(Locale.ROOT)
        if (role !in setOf("auditor", "colorist")) {
            callback(CloudResult(false, "只能申请配方审阅员或配色员权限。"))
            return
        }
        async(callback, "权限申请提交失败") {
            val data = postJson(
                "$serverUrl/api/permission-requests",
                JSONObject()
                    .put("requested_role", role)
                    .put("reason", reason.trim()),
                authenticated = true,
            )
            CloudResult(true, data.optString("message", "权限申请已提交，请等待企业管理员审批。"))
        }
    }

    fun getMyPermissionRequest(callback: (CloudPermissionRequestResult) -> Unit) {
        if (!isLoggedIn) {
            callback(CloudPermissionRequestResult(false, "请先登录企业账号。"))
            return
        }
        Thread {
            runCatching {
                val data = getJson("$serverUrl/api/permission-requests/me", authenticated = true)
                CloudPermissionRequestResult(
                    true,
                    "权限申请状态已更新。",
                    item = data.optJSONObject("item")?.let(::parsePermissionRequest),
                )
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(CloudPermissionRequestResult(false, "读取权限申请失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun listPermissionRequests(callback: (CloudPermissionRequestsResult) -> Unit) {
        if (!canManageMembers) {
            callback(CloudPermissionRequestsResult(false, "只有企业管理员可以审批权限申请。"))
            return
        }
        Thread {
            runCatching {
                val data = getJson("$serverUrl/api/admin/permission-requests", authenticated = true)
                val array = data.optJSONArray("items") ?: JSONArray()
                // Non-object entries are skipped and the rest are mapped with
                // parsePermissionRequest's defaults.
                val items = (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let(::parsePermissionRequest)
                }
                CloudPermissionRequestsResult(true, "已读取 ${items.size} 条权限申请。", items)
            }.onSuccess(callback).onFailure { error ->
                handleAuthFailure(error)
                callback(CloudPermissionRequestsResult(false, "读取权限申请失败：${cleanError(error)}"))
            }
        }.start()
    }

    fun reviewPermissionRequest(
        requestId: String,
        approved: Boolean,
        note: String = "",
        callback: (CloudResult) -> Unit,
    ) {
        if (!canManageMembers) {
            callback(CloudResult(false, "只有企业管理员可以审批权限申请。"))
            return
        }
        async(callback, "权限审批失败") {
            // The request id is URL-encoded because it forms a path segment. The decision is sent
            // as "approved" or "rejected" with the trimmed note.
            val encodedId = URLEncoder.encode(requestId, StandardCharsets.UTF_8.name())
            val data = patchJson(
                "$serverUrl/api/admin/permission-requests/$encodedId",
                JSONObject()
                    .put("decision", if (approved) "approved" else "rejected")
                    .put("note", note.trim()),
                authenticated = true,
            )
            CloudResult(true, data.optString("message", if (approved) "权限申请已批准。" else "权限申请已驳回。"))
        }
    }

    fun createMember(
        username: String,
        displayName: String,
        phone: String,
        password: String,
        confirmation: String,
        role: String,
        callback: (CloudResult) -> Unit,
    ) {
        if (!canManageMembers) {
            callback(CloudResult(false, "只有企业管理员可以创建员工账号。"))
            return
        }
        val cleanUsername = username.trim()
        val cleanDisplayName = displayName.trim()
        val cleanPhone = phone.trim()
        // The username must be 3 to 40 characters from letters, digits, dot, underscore, hyphen
        // and at-sign.
        if (!Regex("^[A-Za-z0-9._@-]{3,40}$").matches(cleanUsername)) {
            callback(CloudResult(false, "登录账号需为 3–40 位字母、数字或 . _ - @。"))
            return
        }
        if (cleanDisplayName.isBlank() || cleanDisplayName.length > 40) {
            callback(CloudResult(false, "请输入 1–40 个字符的员工姓名。"))
            return
        }
        // A phone is optional. When given, it must be 11 digits starting with 1 and a second digit
        // from 3 to 9. No normalization is applied, unlike PhoneNumberPolicy in sign-in.
        if (cleanPhone.isNotBlank() && !Regex("^1[3-9]\\d{9}$").matches(cleanPhone)) {
            callback(CloudResult(false, "请输入正确的 11 位员工手机号，或留空后再绑定。"))
            return
        }
        if (password.length !in 8..128) {
            callback(CloudResult(false, "初始密码至少 8 位。"))
            return
        }
        if (password != confirmation) {
            callback(CloudResult(false, "两次输入的初始密码不一致。"))
            return
        }
        // "admin" is not in this list, so this screen can only create non-admin accounts.
        if (role !in setOf("viewer", "content_operator", "auditor", "colorist")) {
            callback(CloudResult(false, "新员工角色只能是查看员、内容运营员、配方审阅员或配色员。"))
            return
        }
        async(callback, "员工账号创建失败") {
            postJson(
                "$serverUrl/api/admin/users",
                JSONObject()
                    .put("username", cleanUsername)
                    .put("display_name", cleanDisplayName)
                    .put("phone", cleanPhone)
                    .put("password", password)
                    .put("role", role)
                    .put("enabled", true),
                authenticated = true,
            )
            // The success text depends on whether a phone was bound.
            CloudResult(
                true,
                if (cleanPhone.isNotBlank()) {
                    "员工账号 $cleanUsername 已创建并绑定 $cleanPhone。对方可直接用手机号验证码登录当前企业。"
                } else {
                    "员工账号 $cleanUsername 已创建。对方可先用账号密码登录，管理员也可稍后绑定手机号。"
                },
            )
        }
    }

    fun resetMemberPassword(memberId: String, newPassword: String, confirmation: String, callback: (CloudResult) -> Unit) {
        if (!canManageMembers) {
            callback(CloudResult(false, "只有企业管理员可以重置员工密码。"))
            return
        }
        if (memberId.isBlank()) {
            callback(CloudResult(false, "成员编号无效。"))
            return
        }
        // Only the new password's length and confirmation are checked. The admin's own password is
        // not asked for here.
        if (newPassword.length !in 8..128) {
            callback(CloudResult(false, "新密码至少 8 位。"))
            return
        }
        if (newPassword != confirmation) {
            callback(CloudResult(false, "两次输入的新密码不一致。"))
            return
        }
        async(callback, "员工密码重置失败") {
            val encodedId = URLEncoder.encode(memberId, StandardCharsets.UTF_8.name())
            patchJson(
                "$serverUrl/api/admin/users/$encodedId",
                JSONObject().put("password", newPassword),
                authenticated = true,
            )
            CloudResult(true, "员工登录密码已重置。企业共享数据不会受影响。")
        }
    }

    fun updateMember(
        memberId: String,
        role: String? = null,
        enabled: Boolean? = null,
        displayName: String? = null,
        phone: String? = null,
        callback: (CloudResult) -> Unit,
    ) {
        if (!canManageMembers) {
            callback(CloudResult(false, "只有企业管理员可以修改成员权限。"))
            return
        }
        if (memberId.isBlank()) {
            callback(CloudResult(false, "成员编号无效。"))
            return
        }
        val payload = JSONObject()
        // Null arguments mean the field is left out. A blank display name is dropped too, but a
        // blank phone is still sent as "".
        role?.let { payload.put("role", it) }
        enabled?.let { payload.put("enabled", it) }
        displayName?.trim()?.takeIf { it.isNotBlank() }?.let { payload.put("display_name", it) }
        phone?.trim()?.let { cleanPhone ->
            if (cleanPhone.isNotBlank() && !Regex("^1[3-9]\\d{9}$").matches(cleanPhone)) {
                callback(CloudResult(false, "请输入正确的 11 位员工手机号。"))
                // This return exits updateMember itself, because let is inline, so an invalid
                // phone stops the whole call before any request.
                return
            }
            payload.put("phone", cleanPhone)
        }
        // If every argument was null or blank, the call is rejected locally with no request.
        if (payload.length() == 0) {
            callback(CloudResult(false, "没有需要修改的成员信息。"))
            return
        }
        async(callback, "成员权限更新失败") {
            val encodedId = URLEncoder.encode(memberId, StandardCharsets.UTF_8.name())
            patchJson("$serverUrl/api/admin/users/$encodedId", payload, authenticated = true)
            CloudResult(true, "成员权限已更新。对方重新同步或重新登录后生效。")
        }
    }

    fun transferOwner(
        target: CloudMember,
        currentPassword: String,
        confirmationUsername: String,
        callback: (CloudResult) -> Unit,
    ) {
        if (!isOwner) {
            callback(CloudResult(false, "只有当前企业主账号可以执行交接。"))
            return
        }
        // The target must be an enabled admin who is not already the owner.
        if (!target.enabled || target.role != "admin" || target.isOwner) {
            callback(CloudResult(false, "交接目标必须是已启用的企业管理员。"))
            return
        }
        if (currentPassword.length !in 6..128) {
            callback(CloudResult(false, "请输入当前主账号密码。"))
            return
        }
        // The typed confirmation must equal the target's username exactly after trimming,
        // including letter case.
        if (confirmationUsername.trim() != target.username) {
            callback(CloudResult(false, "请输入完整的目标管理员登录账号以确认交接。"))
            return
        }
        async(callback, "主账号交接失败") {
            val data = postJson(
                "$serverUrl/api/admin/owner-transfer",
                JSONObject()
                    .put("target_user_id", target.id)
                    .put("current_password", currentPassword)
                    .put("confirmation_username", confirmationUsername.trim()),
                authenticated = true,
            )
            // Runs only after the transfer POST succeeds. It re-reads the caller's own profile so
            // isOwner and capabilities reflect the handover.
            saveAccount(getJson("$serverUrl/api/me", authenticated = true))
            CloudResult(
                true,
                data.optString("message", "主账号已完成交接；当前账号保留企业管理员权限。"),
            )
        }
    }

    private fun saveAccount(account: JSONObject, token: String? = null) {
        // A null or blank token leaves the current token in place. Refresh calls rely on this when
        // they pass only the account.
        if (!token.isNullOrBlank()) accessToken = token
        val capabilityArray = account.optJSONArray("capabilities") ?: JSONArray()
        // The capabilities go through the same string-parse path used at startup, so the cache and
        // the stored text always agree.
        cachedCapabilities = parseCapabilities(capabilityArray.toString())
        // These are the server's camelCase account fields. The display name falls back to the
        // username and the role to "viewer".
        prefs.edit()
            .putString(KEY_USER_ID, account.optString("id"))
            .putString(KEY_USERNAME, account.optString("username"))
            .putString(KEY_PHONE, account.optString("phone"))
            .putBoolean(KEY_PHONE_VERIFIED, account.optBoolean("phoneVerified", false))
            .putString(KEY_DISPLAY_NAME, account.optString("displayName", account.optString("username")))
            .putString(KEY_ROLE, account.optString("role", "viewer"))
            .putBoolean(KEY_IS_OWNER, account.optBoolean("isOwner", false))
            .putString(KEY_ORGANIZATION_ID, account.optString("organizationId"))
            .putString(KEY_ORGANIZATION_NAME, account.optString("organizationName"))
            .putString(KEY_CAPABILITIES, capabilityArray.toString())
            .apply()
    }

    private fun clearSession() {
        // The token, both caches and every profile key are cleared. Home content and the server
        // URL key are kept, so the home screen still has text after sign-out.
        secureTokenStore.clear()
        cachedAccessToken = ""
        cachedCapabilities = emptySet()
        prefs.edit()
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_PHONE)
            .remove(KEY_PHONE_VERIFIED)
            .remove(KEY_DISPLAY_NAME)
            .remove(KEY_ROLE)
            .remove(KEY_IS_OWNER)
            .remove(KEY_ORGANIZATION_ID)
            .remove(KEY_ORGANIZATION_NAME)
            .remove(KEY_CAPABILITIES)
            .apply()
    }

    /**
     * Malformed JSON gives an empty set instead of throwing. Blank entries are dropped and
     * duplicates merge, so ["a","","a"] becomes {"a"}.
     */
    private fun parseCapabilities(raw: String): Set<String> = runCatching {
        val array = JSONArray(raw)
        buildSet {
            for (index in 0 until array.length()) {
                array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }.getOrDefault(emptySet())

    /**
     * Missing fields default to "" or 0. The current role defaults to "viewer", the requested role
     * to "auditor" and the status to "pending".
     */
    private fun parsePermissionRequest(item: JSONObject): CloudPermissionRequest =
        CloudPermissionRequest(
            id = item.optString("id"),
            userId = item.optString("userId"),
            displayName = item.optString("displayName"),
            username = item.optString("username"),
            phone = item.optString("phone"),
            currentRole = item.optString("currentRole", "viewer"),
            requestedRole = item.optString("requestedRole", "auditor"),
            reason = item.optString("reason"),
            status = item.optString("status", "pending"),
            reviewedBy = item.optString("reviewedBy"),
            reviewNote = item.optString("reviewNote"),
            createdAtMillis = item.optLong("createdAt"),
            updatedAtMillis = item.optLong("updatedAt"),
        )

    private fun saveContent(array: JSONArray?) {
        // A null array changes nothing. A present array is applied in a single editor transaction.
        if (array == null) return
        val editor = prefs.edit()
        var hasNotice = false
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Unknown keys are ignored. If a key appears twice, the later entry wins because both
            // write to the same editor.
            when (item.optString("key")) {
                "home_hero" -> {
                    editor.putString(KEY_HOME_HERO_TITLE, item.optString("title"))
                    editor.putString(KEY_HOME_HERO_BODY, item.optString("body"))
                }

                "home_notice" -> {
                    hasNotice = true
                    editor.putString(KEY_HOME_NOTICE_TITLE, item.optString("title"))
                    editor.putString(KEY_HOME_NOTICE_BODY, item.optString("body"))
                }
            }
        }
        // When the content has no home_notice entry, any stored notice is removed, while a missing
        // home_hero keeps the old hero text.
        if (!hasNotice) {
            editor.remove(KEY_HOME_NOTICE_TITLE).remove(KEY_HOME_NOTICE_BODY)
        }
        editor.apply()
    }

    // Tries each candidate URL in turn; moves on only for errors the fallback policy allows.
    private fun getJson(url: String, authenticated: Boolean): JSONObject {
        var lastError: Throwable? = null
        // The policy turns one URL into an ordered list of candidates to try.
        val candidates = AuthNetworkFallbackPolicy.apiCandidates(url)
        for ((index, candidate) in candidates.withIndex()) {
            try {
                return readJsonResponse(openConnection(candidate, "GET", authenticated))
            } catch (error: Throwable) {
                // The last candidate, or an error the policy does not allow retrying, is rethrown
                // immediately. Only earlier candidates with a retryable error move on.
                if (index >= candidates.lastIndex || !AuthNetworkFallbackPolicy.mayRetryReadOnCompatibility(error)) {
                    throw error
                }
                lastError = error
            }
        }
        // With a non-empty list the loop always returns or throws, so this line is reached only
        // when the list is empty. lastError is then null and IllegalStateException is thrown.
        throw lastError ?: IllegalStateException("彩云调色云端服务暂时不可用")
    }

    /**
     * Signed-in writes go to a single URL with no fallback.
     */
    private fun postJson(url: String, body: JSONObject, authenticated: Boolean): JSONObject =
        writeJson(url, "POST", body, authenticated)

    // Unauthenticated auth calls may fall back across the configured auth base URLs.
    private fun postAuthJson(path: String, body: JSONObject): JSONObject {
        // This guard keeps the multi-domain fallback limited to unauthenticated auth paths. Inside
        // a worker thread, require's exception goes to the failure callback.
        require(path.startsWith("/api/auth/")) { "只允许认证接口使用登录前域名回退" }
        var lastError: Throwable? = null
        val bases = AppPolicy.AUTH_API_BASE_URLS
        for ((index, base) in bases.withIndex()) {
            try {
                // Auth calls never send the bearer token, even if one is cached.
                return postJson("$base$path", body, authenticated = false)
            } catch (error: Throwable) {
                // Writes use mayRetryOnCompatibility, while getJson uses the separate read check
                // mayRetryReadOnCompatibility.
                if (index >= bases.lastIndex || !AuthNetworkFallbackPolicy.mayRetryOnCompatibility(error)) {
                    throw error
                }
                lastError = error
            }
        }
        // As in getJson, this is reached only when AUTH_API_BASE_URLS is empty.
        throw lastError ?: IllegalStateException("彩云调色认证服务暂时不可用")
    }

    private fun putJson(url: String, body: JSONObject, authenticated: Boolean): JSONObject =
        writeJson(url, "PUT", body, authenticated)

    private fun patchJson(url: String, body: JSONObject, authenticated: Boolean): JSONObject =
        writeJson(url, "PATCH", body, authenticated)

    /**
     * DELETE sends no body, so it skips writeJson and reads the response directly.
     */
    private fun deleteJson(url: String, authenticated: Boolean): JSONObject =
        readJsonResponse(openConnection(url, "DELETE", authenticated))

    private fun writeJson(url: String, method: String, body: JSONObject, authenticated: Boolean): JSONObject {
        val connection = openConnection(url, method, authenticated)
        // doOutput must be set before outputStream is requested. The writer is closed by use
        // before readJsonResponse asks for the status.
        connection.doOutput = true
        // The body is encoded in UTF-8 to match the charset declared in openConnection's
        // Content-Type.
        OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
        return readJsonResponse(connection)
    }

    private fun openConnection(url: String, method: String, authenticated: Boolean): HttpURLConnection {
        // This only builds the connection object. No network traffic happens until a stream or the
        // response code is requested.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The timeouts are in milliseconds: 10 seconds to connect and 20 seconds per read.
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // With CLIENT_SCHEMA_VERSION 3 the header value is "android/3".
        connection.setRequestProperty("X-Obnevik-Client", "android/$CLIENT_SCHEMA_VERSION")
        // The token is read when the connection is built, so a sign-out on another thread affects
        // only later requests.
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer $accessToken")
        return connection
    }

    private fun readJsonResponse(connection: HttpURLConnection): JSONObject = try {
        // Reading responseCode sends the request and waits for the status line.
        val statusCode = connection.responseCode
        val successful = statusCode in 200..299
        // errorStream may be null for some failures. The null-safe use below turns that into an
        // empty body.
        val stream = if (successful) connection.inputStream else connection.errorStream
        val maxBytes = if (successful) MAX_JSON_RESPONSE_BYTES else MAX_ERROR_RESPONSE_BYTES
        // A declared length over the limit is rejected before any byte is read. An unknown length
        // (-1) passes and is capped by the limited reader. The limits are 16,777,216 bytes for
        // success bodies and 262,144 bytes for error bodies.
        if (connection.contentLengthLong > maxBytes) {
            throw PayloadTooLargeException(maxBytes)
        }
        val text = stream?.use { readUtf8Limited(it, maxBytes) }.orEmpty()
        if (!successful) {
            val data = runCatching { JSONObject(text) }.getOrNull()
            val detail = data?.opt("detail")
            // Error detail can come in several shapes. An array is treated as a field-validation
            // error with a fixed hint, an object gives its message, and a string is used as is.
            // Otherwise the raw body is used, or a generic HTTP status text when the body is
            // empty.
            val message = when (detail) {
                is JSONArray -> "提交内容格式不正确，请检查手机号、验证码和必填项。"
                is JSONObject -> detail.optString("message", detail.toString())
                is String -> detail
                else -> text.ifBlank { "服务器返回 HTTP $statusCode" }
            }
            // currentRevision is taken only from an object detail that has the key, so
            // uploadBusinessSnapshot can report the server's revision after an error.
            throw CloudHttpException(
                status = statusCode,
                userMessage = message,
                currentRevision = (detail as? JSONObject)?.takeIf { it.has("currentRevision") }?.optInt("currentRevision"),
                rawBody = text,
            )
        }
        // An empty success body becomes an empty object, so callers' opt* defaults apply instead
        // of a parse error.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
        // Runs on every path, including throws, so no connection is left open.
        connection.disconnect()
    }

    /**
     * The first matching branch wins. HTTP errors show the server's own message, common network
     * exceptions get fixed hints, and anything else shows its trimmed message or a generic text.
     */
    private fun cleanError(error: Throwable): String = when (error) {
        is CloudHttpException -> error.userMessage
        is PayloadTooLargeException -> "服务器返回内容异常过大，请稍后重试或联系管理员"
        is SocketTimeoutException -> "网络连接超时，请检查网络后重试"
        is UnknownHostException -> "暂时无法连接彩云调色服务器，请检查网络后重试"
        is ConnectException, is NoRouteToHostException, is SocketException ->
            "网络连接中断，请检查网络后重试"

        is SSLException -> "安全连接失败，请确认手机时间和网络后重试"
        else -> error.message?.trim().orEmpty().ifBlank { "网络连接失败" }
    }

    private fun handleAuthFailure(error: Throwable) {
        // Only HTTP errors count here. Network failures, oversized payloads and other statuses
        // such as 403 keep the session.
        val cloudError = error as? CloudHttpException ?: return
        if (cloudError.status == 401) clearSession()
    }

    /**
     * Roles not listed here, including "viewer", get the default label.
     */
    private fun roleLabel(value: String): String = when (value) {
        "admin" -> "管理员"
        "content_operator" -> "内容运营员"
        "auditor" -> "配方审阅员"
        "colorist" -> "配色员"
        else -> "找色员"
    }

    /**
     * This is the shared runner for operations that return CloudResult. The block and the callback
     * both run on a new worker thread, and failures are reported as "prefix：reason" after the 401
     * check.
     */
    private fun async(callback: (CloudResult) -> Unit, failurePrefix: String, block: () -> CloudResult) {
        Thread {
            runCatching(block)
                .onSuccess(callback)
                .onFailure { error ->
                    handleAuthFailure(error)
                    callback(CloudResult(false, "$failurePrefix：${cleanError(error)}"))
                }
        }.start()
    }

    private companion object {
        /**
         * Name of the private preferences file that holds the profile, capabilities and home
         * content.
         */
        const val PREFS_NAME = "haocai-cloud-settings"
        const val KEY_USERNAME = "username"
        const val KEY_PHONE = "phone"
        const val KEY_PHONE_VERIFIED = "phone-verified"
        const val KEY_SERVER_URL = "server-url"
        const val KEY_LEGACY_API_TOKEN = "api-token"
        const val KEY_USER_ID = "user-id"
        const val KEY_DISPLAY_NAME = "display-name"
        const val KEY_ROLE = "role"
        const val KEY_IS_OWNER = "is-owner"
        const val KEY_ORGANIZATION_ID = "organization-id"
        const val KEY_ORGANIZATION_NAME = "organization-name"
        const val KEY_CAPABILITIES = "capabilities"
        const val KEY_HOME_HERO_TITLE = "home-hero-title"
        const val KEY_HOME_HERO_BODY = "home-hero-body"
        const val KEY_HOME_NOTICE_TITLE = "home-notice-title"
        const val KEY_HOME_NOTICE_BODY = "home-notice-body"
        /**
         * Caps a successful JSON body at 16 MiB (16,777,216 bytes).
         */
        const val MAX_JSON_RESPONSE_BYTES = 16 * 1024 * 1024
        /**
         * Caps an error body at 256 KiB (262,144 bytes), enough for a detail message.
         */
        const val MAX_ERROR_RESPONSE_BYTES = 256 * 1024
        /**
         * Sent as the limit query parameter for each page of measurement records.
         */
        const val MEASUREMENT_DOWNLOAD_PAGE_SIZE = 1000
        /**
         * Applies to both image upload and download: 20 MiB, or 20,971,520 bytes.
         */
        const val FORMULA_EVIDENCE_MAX_BYTES = 20 * 1024 * 1024
        /**
         * Sent on every request in the client header as "android/" followed by this number.
         */
        const val CLIENT_SCHEMA_VERSION = 3
        /**
         * The workspace id returned by workspaceId while signed out.
         */
        const val LOCAL_WORKSPACE_ID = "local-anonymous"
    }
}
