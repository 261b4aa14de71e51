// Stand-in for the product's cloud server (the backend CloudBackendClient talks to). It answers
// every endpoint CloudBackendClient calls from in-memory state on 127.0.0.1. Sign-in is
// a plain stand-in (no real SMS: the code comes back as debugCode, no rate limits, invite codes
// ignored); the data work (snapshot revisions, backups, measurement cursor, evidence, members,
// permission requests) is real. Input formats are checked by CloudBackendClient before it calls,
// so the server does not check them again. Everything is lost on stop().
package com.obnevik.colormatch.cloudserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * A local cloud server with one organisation: the first user to sign up owns it as admin, later
 * users join it as viewers. Start with `LocalCloudServer().start()` and point the client's API
 * base at [baseUrl].
 */
class LocalCloudServer {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()

    private val organizationId = "org-${randomHex(6)}"
    private val users = linkedMapOf<String, ServerUser>()
    private val tokens = hashMapOf<String, String>()
    private val smsCodes = hashMapOf<String, String>()
    private val challenges = hashMapOf<String, RegistrationChallenge>()
    private val snapshots = mutableListOf<SnapshotRevision>()
    private val records = hashMapOf<String, MutableMap<String, JSONObject>>()
    private val evidence = hashMapOf<String, StoredEvidence>()
    private val permissionRequests = mutableListOf<JSONObject>()
    private var lastStamp = 0L

    /**
     * Binds 127.0.0.1 on [port] (0 = any free port) and starts serving.
     */
    fun start(port: Int = 0): LocalCloudServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "local-cloud-server").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return this
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "server not started" }.address.port}"

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange, exchange.requestBody.use { it.readBytes() })
            synchronized(lock) { route(call) }
        } catch (error: ApiError) {
            json(JSONObject().put("detail", error.detail), error.status)
        } catch (error: Exception) {
            json(JSONObject().put("detail", "服务器内部错误：${error.message}"), 500)
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(call: Call): Reply {
        val path = call.path
        if (path.size < 2 || path[0] != "api") throw ApiError(404, "接口不存在。")
        val key = "${call.method} ${path.drop(1).joinToString("/")}"
        when (key) {
            "POST auth/sms/send" -> return sendSms(call.json())
            "POST auth/sms/verify" -> return verifySms(call.json())
            "POST auth/register/password/start" -> return startRegistration(call.json())
            "POST auth/register/password/verify" -> return verifyRegistration(call.json())
            "POST auth/login" -> return login(call.json())
        }
        val user = authenticate(call)
        val id = path.getOrNull(3).orEmpty()
        return when {
            key == "GET me" -> json(userJson(user))
            key == "PATCH me" -> updateMe(user, call.json())
            key == "DELETE me" -> deleteMe(user)
            key == "POST me/password" -> changePassword(user, call.json())
            key == "GET bootstrap" -> bootstrap(user)
            key == "GET sync/snapshot" -> getSnapshot(user)
            key == "PUT sync/snapshot" -> putSnapshot(user, call.json())
            key == "GET sync/backups" -> listBackups(user)
            key == "POST sync/restore" -> restore(user, call.json())
            key == "GET measurement-records" -> listRecords(user, call)
            key == "POST measurement-records/bulk" -> bulkRecords(user, call.json())
            path.size == 4 && key == "PUT formulas/evidence/$id" -> putEvidence(user, id, call)
            path.size == 4 && key == "GET formulas/evidence/$id" -> getEvidence(user, id)
            key == "GET admin/users" -> listUsers(user)
            key == "POST admin/users" -> createUser(user, call.json())
            path.size == 4 && key == "PATCH admin/users/$id" -> patchUser(user, id, call.json())
            key == "POST admin/owner-transfer" -> transferOwner(user, call.json())
            key == "POST permission-requests" -> requestPermission(user, call.json())
            key == "GET permission-requests/me" -> myPermissionRequest(user)
            key == "GET admin/permission-requests" -> listPermissionRequests(user)
            path.size == 4 && key == "PATCH admin/permission-requests/$id" -> reviewPermissionRequest(user, id, call.json())
            else -> throw ApiError(404, "接口不存在。")
        }
    }

    // ---- Sign-in (stand-in) ----

    private fun sendSms(body: JSONObject): Reply {
        val code = randomSmsCode()
        smsCodes[body.optString("phone").trim()] = code
        return json(JSONObject().put("debugCode", code))
    }

    private fun verifySms(body: JSONObject): Reply {
        val phone = body.optString("phone").trim()
        val expected = smsCodes[phone] ?: throw ApiError(400, "请先获取短信验证码。")
        if (body.optString("code").trim() != expected) throw ApiError(400, "验证码错误")
        smsCodes.remove(phone)
        val existing = users.values.firstOrNull { it.phone == phone }
        val user = existing ?: newUser(
            username = phone,
            phone = phone,
            displayName = body.optString("display_name").trim().ifBlank { phone },
            password = "",
        )
        user.phoneVerified = true
        return session(user, created = existing == null)
    }

    private fun startRegistration(body: JSONObject): Reply {
        val username = body.optString("username").trim()
        val phone = body.optString("phone").trim()
        checkUnique(username, phone, except = null)
        val challengeId = randomHex(16)
        val code = randomSmsCode()
        challenges[challengeId] = RegistrationChallenge(
            username = username,
            displayName = body.optString("display_name").trim().ifBlank { username },
            phone = phone,
            password = body.optString("password"),
            code = code,
        )
        return json(
            JSONObject()
                .put("challengeId", challengeId)
                .put("expiresIn", 600)
                .put("debugCode", code)
                .put("message", "验证码已发送到 $phone，验证通过后才会创建账号。"),
        )
    }

    private fun verifyRegistration(body: JSONObject): Reply {
        val challengeId = body.optString("challenge_id").trim()
        val challenge = challenges[challengeId] ?: throw ApiError(400, "注册验证已失效，请重新获取验证码。")
        if (body.optString("code").trim() != challenge.code) throw ApiError(400, "验证码错误")
        challenges.remove(challengeId)
        checkUnique(challenge.username, challenge.phone, except = null)
        val user = newUser(challenge.username, challenge.phone, challenge.displayName, challenge.password)
        user.phoneVerified = true
        return session(user, created = true)
    }

    private fun login(body: JSONObject): Reply {
        val name = body.optString("username").trim()
        val user = users.values.firstOrNull { it.username == name }
        if (user == null || !user.checkPassword(body.optString("password"))) throw ApiError(401, "账号或密码错误。")
        return session(user, created = false)
    }

    private fun newUser(username: String, phone: String, displayName: String, password: String): ServerUser {
        val first = users.isEmpty()
        val now = System.currentTimeMillis()
        val user = ServerUser(
            id = "u-${randomHex(8)}",
            username = username,
            phone = phone,
            displayName = displayName,
            role = if (first) "admin" else "viewer",
            isOwner = first,
            createdAt = now,
        )
        user.setPassword(password)
        users[user.id] = user
        return user
    }

    private fun checkUnique(username: String, phone: String, except: ServerUser?) {
        val others = users.values.filter { it !== except }
        if (username.isNotEmpty() && others.any { it.username == username }) throw ApiError(409, "登录账号已存在。")
        if (phone.isNotEmpty() && others.any { it.phone == phone }) throw ApiError(409, "该手机号已绑定其他账号。")
    }

    private fun session(user: ServerUser, created: Boolean): Reply {
        if (!user.enabled) throw ApiError(403, "账号已停用，请联系企业管理员。")
        val token = randomHex(24)
        tokens[token] = user.id
        return json(
            JSONObject()
                .put("user", userJson(user))
                .put("accessToken", token)
                .put("created", created),
        )
    }

    private fun authenticate(call: Call): ServerUser {
        val header = call.header("Authorization")
        if (!header.startsWith("Bearer ")) throw ApiError(401, "请先登录。")
        val user = tokens[header.removePrefix("Bearer ").trim()]?.let { users[it] }
            ?: throw ApiError(401, "登录已失效，请重新登录。")
        if (!user.enabled) throw ApiError(403, "账号已停用，请联系企业管理员。")
        return user
    }

    private fun userJson(user: ServerUser): JSONObject = JSONObject()
        .put("id", user.id)
        .put("username", user.username)
        .put("phone", user.phone)
        .put("phoneVerified", user.phoneVerified)
        .put("displayName", user.displayName)
        .put("role", user.role)
        .put("isOwner", user.isOwner)
        .put("organizationId", organizationId)
        .put("organizationName", ORGANIZATION_NAME)
        .put("capabilities", JSONArray(user.capabilities))

    // ---- Own account ----

    private fun updateMe(user: ServerUser, body: JSONObject): Reply {
        user.displayName = body.optString("display_name").trim()
        user.updatedAt = System.currentTimeMillis()
        return json(userJson(user))
    }

    private fun deleteMe(user: ServerUser): Reply {
        if (user.isOwner && users.size > 1) throw ApiError(409, "企业主账号需先交接给其他管理员后才能注销。")
        users.remove(user.id)
        tokens.values.removeAll { it == user.id }
        records.remove(user.id)
        permissionRequests.removeAll { it.optString("userId") == user.id }
        return json(JSONObject().put("message", "账号及该账号的个人测色记录已删除。"))
    }

    private fun changePassword(user: ServerUser, body: JSONObject): Reply {
        if (!user.checkPassword(body.optString("current_password"))) throw ApiError(400, "当前密码错误。")
        user.setPassword(body.optString("new_password"))
        user.updatedAt = System.currentTimeMillis()
        return json(JSONObject().put("message", "登录密码已更新。"))
    }

    private fun bootstrap(user: ServerUser): Reply = json(
        JSONObject()
            .put("user", userJson(user))
            .put(
                "content",
                JSONArray()
                    .put(JSONObject().put("key", "home_hero").put("title", "粉末涂料调色系统").put("body", "本地云端 · 测色 · 找色 · 配方"))
                    .put(JSONObject().put("key", "home_notice").put("title", "本地云端服务").put("body", "数据只保存在本机内存中，服务停止后清空。")),
            ),
    )

    // ---- Shared snapshot and backups ----

    private fun snapshotJson(revision: SnapshotRevision?): JSONObject = JSONObject()
        .put("payload", revision?.payload ?: JSONObject())
        .put("revision", revision?.revision ?: 0)
        .put("contentHash", revision?.contentHash.orEmpty())
        .put("updatedAt", revision?.updatedAt ?: 0L)

    private fun getSnapshot(user: ServerUser): Reply {
        user.require("snapshot.read", "library.read")
        return json(snapshotJson(snapshots.lastOrNull()))
    }

    private fun putSnapshot(user: ServerUser, body: JSONObject): Reply {
        user.require("snapshot.write")
        val payload = body.optJSONObject("payload") ?: throw ApiError(400, "缺少 payload。")
        val current = snapshots.lastOrNull()
        val currentRevision = current?.revision ?: 0
        val hash = sha256Hex(payload.toString().toByteArray(UTF_8))
        if (current != null && current.contentHash == hash) {
            return json(snapshotJson(current).put("unchanged", true).apply { remove("payload") })
        }
        if (body.optInt("base_revision", -1) != currentRevision) {
            throw ApiError(
                409,
                JSONObject()
                    .put("message", "云端共享数据已被其他设备更新（当前版本 $currentRevision），请先同步再上传。")
                    .put("currentRevision", currentRevision),
            )
        }
        val saved = appendRevision(payload, hash, user)
        return json(snapshotJson(saved).put("unchanged", false).apply { remove("payload") })
    }

    private fun appendRevision(payload: JSONObject, hash: String, user: ServerUser): SnapshotRevision {
        val revision = SnapshotRevision(
            revision = (snapshots.lastOrNull()?.revision ?: 0) + 1,
            payload = payload,
            contentHash = hash,
            updatedAt = System.currentTimeMillis(),
            updatedBy = user.displayName,
        )
        snapshots += revision
        return revision
    }

    private fun listBackups(user: ServerUser): Reply {
        user.require("snapshot.read", "library.read")
        val items = JSONArray()
        snapshots.dropLast(1).asReversed().forEach { revision ->
            items.put(
                JSONObject()
                    .put("revision", revision.revision)
                    .put("contentHash", revision.contentHash)
                    .put("updatedAt", revision.updatedAt)
                    .put("updatedBy", revision.updatedBy),
            )
        }
        return json(JSONObject().put("items", items))
    }

    private fun restore(user: ServerUser, body: JSONObject): Reply {
        user.require("snapshot.restore")
        val wanted = body.optInt("revision", -1)
        val source = snapshots.firstOrNull { it.revision == wanted } ?: throw ApiError(404, "备份版本 $wanted 不存在。")
        val payload = JSONObject(source.payload.toString())
        return json(snapshotJson(appendRevision(payload, source.contentHash, user)))
    }

    // ---- Personal measurement records ----

    private fun listRecords(user: ServerUser, call: Call): Reply {
        val limit = call.query("limit").toIntOrNull()?.coerceIn(1, 1000) ?: 1000
        val afterUpdatedAt = call.query("after_updated_at").toLongOrNull() ?: 0L
        val afterId = call.query("after_id")
        val remaining = records[user.id].orEmpty().values
            .filter { record ->
                val updatedAt = record.getLong("updated_at")
                updatedAt > afterUpdatedAt || (updatedAt == afterUpdatedAt && record.getString("id") > afterId)
            }
            .sortedWith(compareBy({ it.getLong("updated_at") }, { it.getString("id") }))
        val page = remaining.take(limit)
        val last = page.lastOrNull()
        return json(
            JSONObject()
                .put("items", JSONArray(page))
                .put("nextUpdatedAt", last?.getLong("updated_at") ?: afterUpdatedAt)
                .put("nextId", last?.getString("id") ?: afterId)
                .put("hasMore", remaining.size > page.size),
        )
    }

    private fun bulkRecords(user: ServerUser, body: JSONObject): Reply {
        val items = body.optJSONArray("items") ?: throw ApiError(400, "缺少 items。")
        val parsed = (0 until items.length()).map { items.getJSONObject(it) }
        val mine = records.getOrPut(user.id) { linkedMapOf() }
        parsed.forEach { item ->
            mine[item.getString("id")] = JSONObject()
                .put("id", item.getString("id"))
                .put("measured_l", item.getDouble("measured_l"))
                .put("measured_a", item.getDouble("measured_a"))
                .put("measured_b", item.getDouble("measured_b"))
                .put("matched_color_no", item.optString("matched_color_no"))
                .put("delta_e", item.getDouble("delta_e"))
                .put("device_name", item.optString("device_name"))
                .put("remark", item.optString("remark"))
                .put("created_at", item.optLong("created_at"))
                .put("updated_at", nextStamp())
        }
        return json(JSONObject().put("saved", parsed.size))
    }

    /**
     * Server time in ms, strictly increasing across calls so the (updatedAt, id) cursor never
     * skips a record written in the same millisecond.
     */
    private fun nextStamp(): Long = maxOf(System.currentTimeMillis(), lastStamp + 1).also { lastStamp = it }

    // ---- Formula evidence ----

    private fun putEvidence(user: ServerUser, id: String, call: Call): Reply {
        user.require("formula.import", "formula.write")
        val sha256 = sha256Hex(call.body)
        val declared = call.header("X-Obnevik-Sha256").trim()
        if (declared.isNotEmpty() && !declared.equals(sha256, ignoreCase = true)) {
            throw ApiError(400, "配方原图校验失败：SHA-256 不一致。")
        }
        val unchanged = evidence[id]?.sha256 == sha256
        evidence[id] = StoredEvidence(
            bytes = call.body,
            contentType = call.header("Content-Type").ifBlank { "image/jpeg" },
            sha256 = sha256,
        )
        return json(JSONObject().put("unchanged", unchanged).put("evidenceId", id).put("sha256", sha256))
    }

    private fun getEvidence(user: ServerUser, id: String): Reply {
        user.require("formula.evidence.read")
        val stored = evidence[id] ?: throw ApiError(404, "云端没有这张配方原图。")
        return Reply(200, stored.bytes, stored.contentType, mapOf("X-Obnevik-Sha256" to stored.sha256))
    }

    // ---- Members (admin) ----

    private fun memberJson(user: ServerUser): JSONObject = JSONObject()
        .put("id", user.id)
        .put("username", user.username)
        .put("phone", user.phone)
        .put("display_name", user.displayName)
        .put("role", user.role)
        .put("is_owner", user.isOwner)
        .put("enabled", user.enabled)
        .put("created_at", user.createdAt)
        .put("updated_at", user.updatedAt)

    private fun listUsers(admin: ServerUser): Reply {
        admin.require("members.manage")
        return json(JSONObject().put("items", JSONArray(users.values.map(::memberJson))))
    }

    private fun createUser(admin: ServerUser, body: JSONObject): Reply {
        admin.require("members.manage")
        val username = body.optString("username").trim()
        val phone = body.optString("phone").trim()
        checkUnique(username, phone, except = null)
        newUser(username, phone, body.optString("display_name").trim(), body.optString("password")).role = body.optString("role")
        return json(JSONObject())
    }

    private fun patchUser(admin: ServerUser, id: String, body: JSONObject): Reply {
        admin.require("members.manage")
        val target = users[id] ?: throw ApiError(404, "成员不存在。")
        if (body.has("password")) target.setPassword(body.optString("password"))
        if (body.has("role")) {
            val role = body.optString("role")
            if (target.isOwner && role != "admin") throw ApiError(403, "企业主账号必须保持管理员角色。")
            target.role = role
        }
        if (body.has("enabled")) {
            val enabled = body.optBoolean("enabled", true)
            if (target.isOwner && !enabled) throw ApiError(403, "不能停用企业主账号。")
            target.enabled = enabled
        }
        if (body.has("display_name")) target.displayName = body.optString("display_name")
        if (body.has("phone")) {
            val phone = body.optString("phone")
            checkUnique("", phone, except = target)
            if (phone != target.phone) target.phoneVerified = false
            target.phone = phone
        }
        target.updatedAt = System.currentTimeMillis()
        return json(JSONObject())
    }

    private fun transferOwner(owner: ServerUser, body: JSONObject): Reply {
        if (!owner.isOwner) throw ApiError(403, "只有当前企业主账号可以执行交接。")
        val target = users[body.optString("target_user_id")] ?: throw ApiError(404, "交接目标不存在。")
        if (target === owner || !target.enabled || target.role != "admin") {
            throw ApiError(400, "交接目标必须是已启用的企业管理员。")
        }
        if (!owner.checkPassword(body.optString("current_password"))) throw ApiError(400, "当前主账号密码错误。")
        if (body.optString("confirmation_username").trim() != target.username) {
            throw ApiError(400, "确认账号与交接目标不一致。")
        }
        owner.isOwner = false
        target.isOwner = true
        val now = System.currentTimeMillis()
        owner.updatedAt = now
        target.updatedAt = now
        return json(JSONObject().put("message", "主账号已交接给 ${target.displayName}；当前账号保留企业管理员权限。"))
    }

    // ---- Permission requests ----

    private fun requestPermission(user: ServerUser, body: JSONObject): Reply {
        val role = body.optString("requested_role")
        if (permissionRequests.any { it.optString("userId") == user.id && it.optString("status") == "pending" }) {
            throw ApiError(409, "已有待审批的权限申请。")
        }
        val now = System.currentTimeMillis()
        val item = JSONObject()
            .put("id", "pr-${randomHex(8)}")
            .put("userId", user.id)
            .put("displayName", user.displayName)
            .put("username", user.username)
            .put("phone", user.phone)
            .put("currentRole", user.role)
            .put("requestedRole", role)
            .put("reason", body.optString("reason").trim())
            .put("status", "pending")
            .put("reviewedBy", "")
            .put("reviewNote", "")
            .put("createdAt", now)
            .put("updatedAt", now)
        permissionRequests += item
        return json(JSONObject().put("message", "权限申请已提交，请等待企业管理员审批。"))
    }

    private fun myPermissionRequest(user: ServerUser): Reply {
        val item = permissionRequests.lastOrNull { it.optString("userId") == user.id }
        return json(JSONObject().apply { if (item != null) put("item", item) })
    }

    private fun listPermissionRequests(admin: ServerUser): Reply {
        admin.require("members.manage")
        return json(JSONObject().put("items", JSONArray(permissionRequests.asReversed())))
    }

    private fun reviewPermissionRequest(admin: ServerUser, id: String, body: JSONObject): Reply {
        admin.require("members.manage")
        val item = permissionRequests.firstOrNull { it.optString("id") == id } ?: throw ApiError(404, "权限申请不存在。")
        val decision = body.optString("decision")
        if (item.optString("status") != "pending") throw ApiError(409, "该权限申请已处理。")
        val now = System.currentTimeMillis()
        item.put("status", decision)
            .put("reviewedBy", admin.displayName)
            .put("reviewNote", body.optString("note").trim())
            .put("updatedAt", now)
        val applicant = users[item.optString("userId")]
        if (decision == "approved" && applicant != null && !applicant.isOwner) {
            applicant.role = item.optString("requestedRole")
            applicant.updatedAt = now
        }
        return json(JSONObject().put("message", if (decision == "approved") "权限申请已批准。" else "权限申请已驳回。"))
    }

    private fun json(body: JSONObject, status: Int = 200): Reply = Reply(status, body.toString().toByteArray(UTF_8))

    private companion object {
        const val ORGANIZATION_NAME = "本地调色企业"
    }
}
