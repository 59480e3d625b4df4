/*
 * Client side of a two-seat friend room kept on an HTTP server. The companion validates server
 * addresses and builds connection records, then creates, joins, resumes or leaves rooms. Every
 * JSON call goes through the private request helper, which posts when a body is given and turns
 * non-2xx replies into RoomHttpError. An instance holds the latest validated room view and moves
 * it forward only by stateVersion, from poll or from action replies. One action can be outstanding
 * at a time, and its pending body and presentation outcome can be saved with credentials and
 * restored by resume.
 */
package com.syranor.nativegame

import java.net.HttpURLConnection
import java.net.URI
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

/** 好友房客户端：通过 HTTP 与房间服务器同步房间视图并提交操作。 */
@Suppress("TooManyFunctions", "NestedBlockDepth")
public class FriendRoom private constructor(
    public val endpoint: String,
    public val id: String,
    public val token: String,
    public val seat: Int,
    public var room: JSONObject,
) {
    /**
     * retry resends this stored body exactly as built, so expectedVersion and clientActionId stay
     * the same on every resend.
     */
    private var pending: JSONObject? = null // 一次请求也是一次用户操作，重试必须复用它的 action id。
    /**
     * Set only together with pending; finish turns it into presentationResult.
     */
    private var pendingPresentationId: String? = null
    private var presentationResult: PresentationResult? = null
    public val hasPending: Boolean get() = pending != null

    /** 导出恢复连接所需的凭据；应只保存在设备私有存储。 */
    public fun credentials(): JSONObject = JSONObject()
        .put("endpoint", endpoint).put("id", id).put("token", token).put("seat", seat)
        .put("pending", pending ?: JSONObject.NULL)
        .put(
            "pendingPresentationId",
            pendingPresentationId ?: JSONObject.NULL,
        )
        .put(
            "presentationResult",
            presentationResult?.let {
                // Written in the same shape that resume reads back.
                JSONObject().put("id", it.id).put("accepted", it.accepted)
            } ?: JSONObject.NULL,
        )

    /** 取出并清除最近一次已结束操作的展示结果。 */
    public fun consumePresentationResult(): PresentationResult? =
        presentationResult.also { presentationResult = null }

    /** 判断是否仍计划或持有这次展示的结果。 */
    public fun tracksPresentation(id: String): Boolean =
        pendingPresentationId == id || presentationResult?.id == id

    /**
     * Clears pending whether or not the action was accepted, which lets the next action start; an
     * outcome is recorded only when the action carried a presentation id.
     */
    private fun finish(accepted: Boolean) {
        pendingPresentationId?.let { presentationResult = PresentationResult(it, accepted) }
        pending = null; pendingPresentationId = null
    }

    /** 按 stateVersion 增量拉取房间；无变化时返回 false。 */
    public fun poll(): Boolean {
        // since passes the current stateVersion, and the server may answer with unchanged instead
        // of a room.
        val response = request(
            endpoint, "/api/rooms/$id?since=${room.getLong("stateVersion")}",
            null, token,
        )
        if (response.optBoolean("unchanged")) return false
        // accept can still keep the older local view if the reply's version is lower, yet poll
        // reports true.
        accept(response.getJSONObject("room"))
        return true
    }

    /** 本局结束后从服务器导出对局日志。 */
    public fun exportLog(): String {
        // A missing key also counts as null here, so the export is refused until the view has an
        // over value.
        check(!room.isNull("over")) { "完整日志在本局结束后开放" }
        // Separate connection because the reply is raw log text, not JSON; the read timeout is
        // longer than the one request uses.
        val connection = (URI("$endpoint/api/rooms/$id/export").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000; readTimeout = 10_000; instanceFollowRedirects = false
            setRequestProperty("X-Syranor-Room-Token", token)
        }
        return try {
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            // The error body must parse as JSON for RoomHttpError to be built; otherwise
            // JSONObject's parse exception is thrown instead.
            if (status !in 200..299) throw RoomHttpError(status, JSONObject(text))
            // A blank 2xx body raises IllegalStateException.
            text.ifBlank { error("服务器没有对局日志") }
        } finally { connection.disconnect() }
    }

    /** 提交一次操作；同一时间只允许一个未完成的操作。 */
    public fun action(action: JSONObject, presentationId: String? = null, beforeSend: () -> Unit = {}) {
        check(pending == null) { "上一操作仍在同步，请稍候" }
        // Copied through toString so the caller's object is left unchanged. expectedVersion
        // defaults to the current view, e.g. room at version 7 and no expectedVersion in the
        // action gives 7. Each action gets a fresh random clientActionId.
        pending = JSONObject(action.toString())
            .put("expectedVersion", action.optLong("expectedVersion", room.getLong("stateVersion")))
            .put("clientActionId", UUID.randomUUID().toString())
        // presentationId is kept only on the client and is not sent to the server.
        pending!!.remove("presentationId")
        pendingPresentationId = presentationId?.takeIf { it.isNotBlank() }
        // If beforeSend fails, nothing is sent and the action ends as rejected before the error is
        // rethrown.
        try { beforeSend() } catch (throwable: Throwable) { finish(false); throw throwable }
        retry()
    }

    /**
     * Does nothing when no action is pending. Network exceptions leave pending untouched, so a
     * later call resends the same body.
     */
    public fun retry() {
        val body = pending ?: return
        try {
            accept(request(endpoint, "/api/rooms/$id/action", body, token).getJSONObject("room")); finish(true)
        }
        catch (error: RoomHttpError) {
            // A 4xx reply such as 409 closes the action as rejected, while a 5xx such as 503 keeps
            // it pending for another retry; in both cases a room in the error body is still
            // applied.
            if (error.status in 400..499) finish(false)
            error.response.optJSONObject("room")?.let(::accept)
            throw error
        }
    }

    /**
     * Validates the view first, then refuses a view for another room or seat. A reply at version 5
     * while the view is at 6 is dropped silently.
     */
    private fun accept(value: JSONObject) {
        RoomViewAdapter.validate(value)
        require(value.getString("id") == id && value.getInt("humanSeat") == seat) { "房间席位不匹配" }
        if (value.getLong("stateVersion") >= room.getLong("stateVersion")) room = value
    }

    public companion object {
        public const val DEFAULT_ENDPOINT: String = ""
        private const val CONNECTION_PROTOCOL = 1
        private const val RULE_VERSION = "yongzhou-public-king-draw-hu-20261126"

        /** 生成一次创建或加入房间的连接记录，带随机连接意图。 */
        public fun connectionRecord(endpoint: String, kind: String, code: String = ""): JSONObject {
            val cleanEndpoint = validEndpoint(endpoint)
            require(kind in setOf("create", "join"))
            // Join codes are trimmed, uppercased and given an R prefix, e.g. " r0456 " becomes
            // "R0456" and "123" becomes "R123".
            val roomId = if (kind == "join") code.trim().uppercase().let {
                if (!it.startsWith("R")) "R" + it else it
            } else ""
            if (kind == "join") require(roomId.matches(Regex("R[0-9]{3,6}"))) { "" }
            // 32 random bytes as lowercase hex give the 64-character intent that connect checks.
            val intent = ByteArray(32).also(SecureRandom()::nextBytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // The same intent goes in both the record and its body, and connect requires the two
            // to match.
            val body = JSONObject().put("connectionIntent", intent)
            if (kind == "create") body.put("mode", "human").put("seats", 2).put("jokers", 4)
                .put("baseScore", 10).put("wakeType", "gen").put("ruleProfile", "yongzhou-v1")
                .put("ruleVersion", RULE_VERSION)
            return JSONObject().put("intent", intent).put("endpoint", cleanEndpoint)
                .put("kind", kind).put("roomId", roomId).put("body", body)
                .put("attempted", false).put("canceled", false)
        }

        /** 按连接记录检查服务器版本后创建或加入房间。 */
        public fun connect(record: JSONObject): FriendRoom {
            // Every field is checked again, since the record may come back from storage.
            val endpoint = validEndpoint(record.getString("endpoint"))
            val kind = record.getString("kind")
            val intent = record.getString("intent")
            require(intent.matches(Regex("[0-9a-f]{64}")))
            val body = record.getJSONObject("body")
            require(body.getString("connectionIntent") == intent)
            val path = when (kind) {
                "create" -> "/api/rooms"
                "join" -> {
                    val code = record.getString("roomId")
                    require(code.matches(Regex("R[0-9]{3,6}")))
                    "/api/rooms/$code/join"
                }
                else -> error("无效连接类型")
            }
            // The health check runs before any create or join request is sent.
            val health = request(endpoint, "/api/health", null)
            // A missing connectionProtocol reads as 0 and fails; the rule version must match
            // exactly.
            require(health.optInt("connectionProtocol") >= CONNECTION_PROTOCOL &&
                health.optString("ruleVersion") == RULE_VERSION) { "服务器版本过旧，请先更新好友房服务" }
            return fromResponse(endpoint, request(endpoint, path, body)).also {
                // A join must end in the room that was asked for.
                if (kind == "join") require(it.id == record.getString("roomId")) { "" }
            }
        }

        /**
         * Unlike connect, this sends no connection intent and skips the health check.
         */
        public fun create(endpoint: String): FriendRoom {
            val clean = validEndpoint(endpoint)
            return fromResponse(clean, request(clean, "/api/rooms", JSONObject()
                .put("mode", "human").put("seats", 2).put("jokers", 4).put("baseScore", 10)
                .put("wakeType", "gen").put("ruleProfile", "yongzhou-v1")
                .put("ruleVersion", RULE_VERSION)))
        }

        public fun join(endpoint: String, code: String): FriendRoom {
            val clean = validEndpoint(endpoint)
            val id = code.trim().uppercase().let { if (!it.startsWith("R")) "R" + it else it }
            require(id.matches(Regex("R[0-9]{3,6}"))) { "" }
            return fromResponse(clean, request(clean, "/api/rooms/$id/join", JSONObject()))
        }

        /**
         * Fetches the full view with no since value, and the server's seat must equal the saved
         * one.
         */
        public fun resume(saved: JSONObject): FriendRoom {
            val endpoint = validEndpoint(saved.getString("endpoint"))
            val id = saved.getString("id")
            require(id.matches(Regex("R[0-9]{3,6}")))
            val token = saved.getString("token")
            val response = request(endpoint, "/api/rooms/$id", null, token)
            val view = response.getJSONObject("room").also(RoomViewAdapter::validate)
            require(response.getInt("seat") == saved.getInt("seat"))
            return FriendRoom(endpoint, id, token, response.getInt("seat"), view).also {
                it.pending = saved.optJSONObject("pending")
                // A saved presentation id is restored only when a pending action exists, while a
                // finished presentationResult is restored on its own.
                it.pendingPresentationId =
                    if (it.pending == null) null
                    else saved.optString("pendingPresentationId", "").takeIf { item -> item.isNotBlank() }
                saved.optJSONObject("presentationResult")?.let { result ->
                    it.presentationResult = PresentationResult(
                        result.getString("id"), result.getBoolean("accepted"),
                    )
                }
            }
        }

        /** 按保存的凭据离开服务器上的房间。 */
        public fun leave(saved: JSONObject) {
            val id = saved.getString("id")
            require(id.matches(Regex("R[0-9]{3,6}")))
            val response = request(validEndpoint(saved.getString("endpoint")), "/api/rooms/$id/leave", JSONObject(), saved.getString("token"))
            // A reply without left set to true counts as failure.
            check(response.optBoolean("left")) { "离开房间失败" }
        }

        private fun fromResponse(base: String, response: JSONObject): FriendRoom {
            val view = response.getJSONObject("room").also(RoomViewAdapter::validate)
            val seat = response.getInt("seat")
            // Seat must be 0 or 1 and agree with both the view's humanSeat and the room id in the
            // reply.
            require(seat in 0 until 2 && view.getInt("humanSeat") == seat &&
                view.getString("id") == response.getString("id"))
            return FriendRoom(base, response.getString("id"), response.getString("token"), seat, view)
        }

        /** 只接受不带凭据、路径、查询和片段的 http(s) 服务器地址。 */
        public fun validEndpoint(value: String): String {
            val uri = URI(value.trim().trimEnd('/'))
            val host = uri.host
            require(uri.scheme in listOf("http", "https") && host != null && host.isNotBlank() &&
                uri.userInfo == null && uri.query == null && uri.fragment == null &&
                (uri.path.isNullOrEmpty() || uri.path == "/")) {
                "请输入服务器地址，例如 http://电脑局域网IP:8788"
            }
            return uri.toString().trimEnd('/')
        }

        private fun request(
            base: String,
            path: String,
            body: JSONObject?,
            token: String? = null,
        ): JSONObject {
            // Redirects are not followed, and the token header is added only when one is given.
            val connection = (URI("$base$path").toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000; readTimeout = 8_000; instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json"); token?.let { setRequestProperty("X-Syranor-Room-Token", it) }
            }
            return try {
                // A non-null body makes a POST; otherwise the connection stays a GET.
                if (body != null) {
                    connection.requestMethod = "POST"; connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.readText() ?: "{}"
                // An unparsable 2xx body raises IllegalStateException; an unparsable error body
                // becomes a small error object so RoomHttpError can still carry the status.
                val parsed = try { JSONObject(text) } catch (error: Exception) {
                    if (status in 200..299) throw IllegalStateException("$status)")
                    JSONObject().put("error", "$status)")
                }
                if (status !in 200..299) throw RoomHttpError(status, parsed)
                parsed
            } finally { connection.disconnect() }
        }
    }

    /**
     * Outcome of one action tied to a presentation: its id and whether the server accepted it.
     */
    public data class PresentationResult(public val id: String, public val accepted: Boolean)
}
