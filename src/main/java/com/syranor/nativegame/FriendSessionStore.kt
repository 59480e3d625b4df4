/*
 * Persists friend-room recovery records and pending connection attempts as JSON files under a root
 * directory, so a session can be resumed or left after a restart. Room records live in
 * friend-recovery, keyed by a SHA-256 hex of endpoint, id and token, and hold credentials plus a
 * leaveRequested flag; native-friend.json points at the active one. Connection records live in
 * friend-connections, keyed by their intent, and carry canceled and attempted flags;
 * finishConnection turns one into a room record that is either activated or marked for leaving.
 * In-memory leases mark keys a caller is processing, and every public instance method is
 * synchronized on the store.
 */
package com.syranor.nativegame

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import org.json.JSONObject

class FriendSessionStore(private val root: File) {
  private val directory = File(root, "friend-recovery")
  private val connections = File(root, "friend-connections")
  private val activeFile = File(root, "native-friend.json")
  /**
   * Holds room keys and "connect:"-prefixed connection ids; it is not persisted, so every lease is
   * gone after a restart.
   */
  private val leases = mutableSetOf<String>()
  private var activeKey: String? = null

  init {
    check(connections.isDirectory || connections.mkdirs()) { "连接恢复目录保存失败" }
    check(directory.isDirectory || directory.mkdirs()) { "房间恢复目录保存失败" }
    // The active file is either a pointer with recoveryKey, accepted only for 64 lowercase hex
    // with a readable record, or bare credentials, which are moved into a room record keyed by
    // their hash.
    if (activeFile.isFile) {
      try {
        val json = JSONObject(activeFile.readText())
        if (json.has("recoveryKey")) {
          val key = json.getString("recoveryKey")
          check(key.matches(Regex("[0-9a-f]{64}")))
          if (read(key) != null) activeKey = key
        } else {
          val key = key(json)
          if (!file(key).isFile) write(
            file(key),
            JSONObject().put("credentials", json).put("leaveRequested", false),
          )
          activeKey = key
        }
      } catch (_: Exception) {
        // Unreadable recovery state is ignored.
      }
    }
  }

  @Synchronized
  fun register(credentials: JSONObject): String {
    val key = key(credentials)
    // An existing record is left untouched, including its leaveRequested flag, so registering the
    // same credentials twice returns the same key.
    if (read(key) == null) write(
      file(key),
      JSONObject().put("credentials", JSONObject(credentials.toString())).put("leaveRequested", false),
    )
    return key
  }

  @Synchronized
  fun activate(key: String) {
    val record = checkNotNull(read(key)) { "房间恢复记录不存在" }
    check(!record.optBoolean("leaveRequested")) { "该房间正在离桌" }
    val old = activeKey
    // Activating a different key marks the previous room for leaving, so at most one record is
    // pointed to.
    if (old != null && old != key) requestLeave(old)
    write(activeFile, JSONObject().put("recoveryKey", key))
    activeKey = key
  }

  @Synchronized
  fun save(key: String, credentials: JSONObject): Boolean {
    // Returns false instead of creating a record for an unknown key.
    val record = read(key) ?: return false
    record.put("credentials", JSONObject(credentials.toString()))
    write(file(key), record)
    return true
  }

  @Synchronized
  fun requestLeave(key: String) {
    val record = checkNotNull(read(key)) { "房间恢复记录不存在" }
    record.put("leaveRequested", true)
    write(file(key), record)
    // The active pointer is removed only when it targets this key.
    if (activeKey == key) {
      activeKey = null
      activeFile.delete()
    }
  }

  @Synchronized
  fun credentials(key: String) = read(key)?.optJSONObject("credentials")?.let { JSONObject(it.toString()) }

  @Synchronized
  fun activeCredentials() = activeKey?.let(::read)?.takeIf { !it.optBoolean("leaveRequested") }
    ?.optJSONObject("credentials")?.let { JSONObject(it.toString()) }

  @Synchronized
  fun hasActive() = activeCredentials() != null

  @Synchronized
  fun pendingLeaves() = directory.listFiles().orEmpty()
    .filter { it.extension == "json" }
    .mapNotNull { it.nameWithoutExtension }
    .filter { key -> read(key)?.optBoolean("leaveRequested") == true && key !in leases }

  @Synchronized
  fun acquire(key: String) = read(key) != null && leases.add(key)

  @Synchronized
  fun release(key: String) {
    leases.remove(key)
  }

  @Synchronized
  fun forget(key: String) {
    if (activeKey == key) {
      activeKey = null
      check(!activeFile.exists() || activeFile.delete()) { "房间凭证清理失败" }
    }
    check(!file(key).exists() || file(key).delete()) { "房间恢复记录清理失败" }
  }

  private fun connectionFile(id: String): File {
    require(id.matches(Regex("[0-9a-f]{64}")))
    return File(connections, "$id.json")
  }

  private fun connection(id: String): JSONObject? {
    val current = connectionFile(id)
    return if (current.isFile) JSONObject(current.readText()) else null
  }

  private fun connectionIds() = connections.listFiles().orEmpty()
    .filter { it.extension == "json" && it.nameWithoutExtension.matches(Regex("[0-9a-f]{64}")) }
    .map { it.nameWithoutExtension }

  @Synchronized
  fun prepareConnection(endpoint: String, kind: String, code: String = ""): JSONObject {
    val prepared = FriendRoom.connectionRecord(endpoint, kind, code)
    // Reuses an uncanceled record with the same endpoint, kind and roomId; every other record is
    // canceled, and with no match cancelConnections(null) cancels all before the new one is
    // written.
    val existing = connectionIds().mapNotNull(::connection).firstOrNull {
      !it.optBoolean("canceled") && it.getString("endpoint") == prepared.getString("endpoint") &&
        it.getString("kind") == kind && it.getString("roomId") == prepared.getString("roomId")
    }
    cancelConnections(existing?.getString("intent"))
    if (existing != null) return JSONObject(existing.toString())
    val intent = prepared.getString("intent")
    write(connectionFile(intent), prepared)
    return prepared
  }

  @Synchronized
  fun pendingConnection() = connectionIds().mapNotNull(::connection).firstOrNull { !it.optBoolean("canceled") }
    ?.let { JSONObject(it.toString()) }

  @Synchronized
  fun canResume() = hasActive() || pendingConnection() != null

  @Synchronized
  fun cancelConnections(except: String? = null) {
    connectionIds().filter { it != except }.forEach { id ->
      val record = connection(id) ?: return@forEach
      record.put("canceled", true)
      write(connectionFile(id), record)
    }
  }

  @Synchronized
  fun canceledConnections() = connectionIds().filter { id ->
    val record = connection(id) ?: return@filter false
    record.optBoolean("canceled") && "connect:$id" !in leases
  }

  @Synchronized
  fun acquireConnection(id: String) = connection(id) != null && leases.add("connect:$id")

  @Synchronized
  fun releaseConnection(id: String) {
    leases.remove("connect:$id")
  }

  @Synchronized
  fun beginConnection(id: String): JSONObject? {
    val record = connection(id) ?: return null
    // A canceled record that was never attempted is deleted; once attempted it is still returned,
    // so finishConnection can register the result and request a leave.
    if (record.optBoolean("canceled") && !record.optBoolean("attempted")) {
      forgetConnection(id)
      return null
    }
    record.put("attempted", true)
    write(connectionFile(id), record)
    return JSONObject(record.toString())
  }

  @Synchronized
  fun finishConnection(id: String, credentials: JSONObject, allowActivate: Boolean): Boolean {
    val current = checkNotNull(connection(id)) { "连接恢复记录不存在" }
    // Only join records check that credentials id matches roomId; other kinds compare just the
    // endpoint.
    require(current.getString("endpoint") == credentials.getString("endpoint") &&
      (current.getString("kind") != "join" || current.getString("roomId") == credentials.getString("id"))) {
      "连接凭证不属于原房间"
    }
    val key = register(credentials)
    // When activation is not allowed or the record was canceled, the room is flagged for leaving
    // and shows up in pendingLeaves.
    val activated = allowActivate && !current.optBoolean("canceled")
    if (activated) activate(key) else requestLeave(key)
    forgetConnection(id)
    return activated
  }

  @Synchronized
  fun forgetConnection(id: String) {
    val current = connectionFile(id)
    check(!current.exists() || current.delete()) { "连接恢复记录清理失败" }
  }

  private fun file(key: String) = File(directory, "$key.json")
  private fun read(key: String): JSONObject? = try {
    file(key).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
  } catch (_: Exception) {
    null
  }

  private fun write(destination: File, value: JSONObject) {
    // Writing to a .tmp file, syncing, then renaming means a reader sees either the previous or
    // the complete new content.
    val temporary = File("${destination.path}.tmp")
    FileOutputStream(temporary).use { output ->
      output.write(value.toString().toByteArray())
      output.fd.sync()
    }
    check(temporary.renameTo(destination)) { "房间恢复记录保存失败" }
  }

  companion object {
    fun key(credentials: JSONObject): String {
      val source = "${credentials.getString("endpoint")}\n${credentials.getString("id")}\n${credentials.getString("token")}"
      val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
      // Masking with 255 avoids negative bytes, so the 32-byte digest becomes 64 hex characters
      // matching the key pattern.
      return digest.joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    /**
     * True only for RoomHttpError responses with status 401, 403 or 404.
     */
    fun invalid(error: Throwable) = error is RoomHttpError && error.status in listOf(401, 403, 404)
  }
}
