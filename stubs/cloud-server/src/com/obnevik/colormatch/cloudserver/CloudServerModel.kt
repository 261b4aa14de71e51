// Stand-in for the product's cloud server (the backend CloudBackendClient talks to): the
// in-memory records and the plain HTTP call/reply types of LocalCloudServer.
package com.obnevik.colormatch.cloudserver

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONException
import org.json.JSONObject

/**
 * An HTTP error; the server answers it as `{"detail": detail}` (a string, or an object with
 * message and currentRevision for a snapshot conflict).
 */
internal class ApiError(val status: Int, val detail: Any) : RuntimeException(detail.toString())

/**
 * One request with its body already read. Path segments are URL-decoded the way the client's
 * URLEncoder encodes them ("+" is a space).
 */
internal class Call(private val exchange: HttpExchange, val body: ByteArray) {
    val method: String = exchange.requestMethod.uppercase()
    val path: List<String> = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, UTF_8) }
    private val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { part ->
            URLDecoder.decode(part.substringBefore('='), UTF_8) to URLDecoder.decode(part.substringAfter('=', ""), UTF_8)
        }

    fun query(name: String): String = query[name].orEmpty()

    fun header(name: String): String = exchange.requestHeaders.getFirst(name).orEmpty()

    fun json(): JSONObject = try {
        if (body.isEmpty()) JSONObject() else JSONObject(String(body, UTF_8))
    } catch (error: JSONException) {
        throw ApiError(400, "请求内容不是有效的 JSON。")
    }
}

/**
 * A response: status, raw body, its Content-Type and any extra headers.
 */
internal class Reply(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

/**
 * A member of the organisation. passwordHash is empty for SMS-only accounts.
 */
internal class ServerUser(
    val id: String,
    var username: String,
    var phone: String,
    var displayName: String,
    var role: String,
    var isOwner: Boolean,
    val createdAt: Long,
) {
    var phoneVerified = false
    var enabled = true
    var updatedAt = createdAt
    private var passwordHash = ""

    val hasPassword: Boolean get() = passwordHash.isNotEmpty()

    fun setPassword(password: String) {
        passwordHash = if (password.isEmpty()) "" else sha256Hex("$id:$password".toByteArray(UTF_8))
    }

    fun checkPassword(password: String): Boolean =
        hasPassword && passwordHash == sha256Hex("$id:$password".toByteArray(UTF_8))

    val capabilities: List<String> get() = ROLE_CAPABILITIES[role].orEmpty()

    /**
     * 403 unless the role grants at least one of [names].
     */
    fun require(vararg names: String) {
        if (names.none { it in capabilities }) throw ApiError(403, "当前账号没有此操作的权限。")
    }
}

/**
 * One stored revision of the shared snapshot; revision 0 is the empty state and is never stored.
 */
internal class SnapshotRevision(
    val revision: Int,
    val payload: JSONObject,
    val contentHash: String,
    val updatedAt: Long,
    val updatedBy: String,
)

/**
 * A formula evidence image as uploaded.
 */
internal class StoredEvidence(
    val bytes: ByteArray,
    val contentType: String,
    val sha256: String,
)

/**
 * A password registration waiting for its SMS code.
 */
internal class RegistrationChallenge(
    val username: String,
    val displayName: String,
    val phone: String,
    val password: String,
    val code: String,
)

internal val ALL_CAPABILITIES = listOf(
    "snapshot.read", "library.read", "snapshot.write", "snapshot.restore", "members.manage",
    "library.delete", "formula.read", "formula.index.read", "formula.detail.read",
    "formula.evidence.read", "formula.write", "formula.import", "formula.learning.manage",
)

internal val ROLE_CAPABILITIES: Map<String, List<String>> = mapOf(
    "admin" to ALL_CAPABILITIES,
    "content_operator" to listOf(
        "snapshot.read", "snapshot.write", "library.read", "formula.import", "formula.write", "formula.index.read",
    ),
    "auditor" to listOf(
        "snapshot.read", "library.read", "formula.read", "formula.index.read", "formula.detail.read",
        "formula.evidence.read",
    ),
    "colorist" to listOf(
        "snapshot.read", "library.read", "snapshot.write", "formula.read", "formula.index.read",
        "formula.detail.read", "formula.learning.manage",
    ),
    "viewer" to listOf("snapshot.read", "library.read"),
)

private val random = SecureRandom()

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun randomHex(byteCount: Int): String =
    ByteArray(byteCount).also(random::nextBytes).joinToString("") { "%02x".format(it) }

internal fun randomSmsCode(): String = "%06d".format(random.nextInt(1_000_000))
