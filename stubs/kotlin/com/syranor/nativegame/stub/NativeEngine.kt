/*
 * Maps each native entry point onto a PlainGame kept in a concurrent map under handles from an
 * incrementing counter, so the first handle is 1 and restore gives 0 on any failure. Every call on
 * a handle runs under that game's own lock and turns its result, or any exception's message, into
 * the envelope.
 */
package com.syranor.nativegame.stub

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the native rules library's entry points, not the real engine: stubs/native/syranor_jni.c
 * hands every NativeCalls function here. Games are kept by handle (ids > 0) and run by the plain
 * rules of PlainRules.kt; every answer is the envelope {"ok":true,"data":...} or
 * {"ok":false,"error":"..."}.
 */
object NativeEngine {
    private val games = ConcurrentHashMap<Long, PlainGame>()
    private val nextHandle = AtomicLong()

    private fun answer(work: () -> Any?): String = try {
        JSONObject().put("ok", true).put("data", work() ?: JSONObject.NULL).toString()
    } catch (failure: Exception) {
        JSONObject().put("ok", false).put("error", failure.message ?: failure.javaClass.simpleName).toString()
    }

    private fun game(id: Long) = games[id] ?: throw IllegalStateException("无效的牌局句柄")

    private fun <T> locked(id: Long, work: (PlainGame) -> T): String = answer { game(id).let { synchronized(it) { work(it) } } }

    @JvmStatic fun create(seed: Long, ai: Boolean): Long = nextHandle.incrementAndGet().also { games[it] = PlainGame(seed, ai) }

    @JvmStatic fun restore(snapshot: String): Long = try {
        val game = PlainGame.restore(JSONObject(snapshot))
        nextHandle.incrementAndGet().also { games[it] = game }
    } catch (_: Exception) {
        0L
    }

    @JvmStatic fun destroy(id: Long) { games.remove(id) }

    @JvmStatic fun snapshot(id: Long): String = locked(id) { it.snapshot() }

    @JvmStatic fun ready(id: Long, seat: Int, ready: Boolean): String = locked(id) {
        it.setReady(seat, ready)
        JSONObject().put("ready", JSONArray(it.ready.toList())).put("started", it.dealt)
    }

    @JvmStatic fun observe(id: Long, viewer: Int): String = locked(id) { it.observe(viewer) }

    @JvmStatic fun apply(id: Long, seat: Int, action: String): String = locked(id) {
        it.apply(seat, JSONObject(action))
        JSONObject().put("revision", it.revision)
    }

    @JvmStatic fun recommend(id: Long, seat: Int): String = locked(id) { it.recommend(seat) }

    @JvmStatic fun recommendAi(id: Long, seat: Int): String = locked(id) { it.recommend(seat) }

    @JvmStatic fun step(id: Long, viewer: Int): String = locked(id) { it.step() }

    @JvmStatic fun configureAi(id: Long, config: String): String = locked(id) {
        val difficulty = JSONObject(config).getString("difficulty")
        require(difficulty in PlainGame.DIFFICULTIES) { "未知难度：$difficulty" }
        it.difficulty = difficulty
        JSONObject().put("difficulty", difficulty)
    }

    @JvmStatic fun attachModel(id: Long, config: String): String = locked(id) {
        val request = JSONObject(config)
        val bytes = File(request.getString("path")).readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
        check(sha == request.getString("sha256")) { "模型校验失败" }
        it.modelSha = sha
        JSONObject().put("attached", true).put("sha256", sha)
    }

    @JvmStatic fun chooseXiahuo(id: Long, seat: Int, group: String): String = locked(id) {
        val slots = JSONArray(group)
        it.chooseXiahuo(seat, List(slots.length()) { index -> slots.getInt(index) })
        JSONObject().put("revision", it.revision)
    }
}
