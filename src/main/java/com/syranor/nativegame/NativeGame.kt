/*
 * Wraps one native game handle and turns its JSON replies into org.json values. Each public call
 * checks that the handle is still open, passes arguments as JSON text and unwraps the reply's data
 * field, throwing IllegalStateException when ok is not true. Methods synchronize on the instance
 * so calls on one handle never overlap, and close releases the handle once, after which every call
 * fails.
 */
package com.syranor.nativegame

import org.json.JSONArray
import org.json.JSONObject

class NativeGame private constructor(private var handle: Long) : AutoCloseable {
    companion object {
        fun create(seed: Long, ai: Boolean = true) =
            NativeGame(NativeCalls.create(seed, ai))

        fun restore(privateSnapshot: String) = NativeGame(
            NativeCalls.restore(privateSnapshot).also {
                // A zero id from restore means the snapshot was not accepted, so it throws
                // IllegalArgumentException.
                require(it != 0L) { "无效的本地牌局快照" }
            },
        )
    }

    private fun currentHandle() = handle.takeIf { it != 0L } ?: error("牌局已关闭")
    /**
     * Missing ok counts as failure; the error text falls back to a default when absent.
     */
    private fun data(text: String): Any = JSONObject(text).also {
        if (!it.optBoolean("ok")) error(it.optString("error", "规则调用失败"))
    }.get("data")

    @Synchronized
    fun ready(seat: Int, value: Boolean = true): JSONObject =
        data(NativeCalls.ready(currentHandle(), seat, value)) as JSONObject

    @Synchronized
    fun observe(viewer: Int): JSONObject =
        data(NativeCalls.observe(currentHandle(), viewer)) as JSONObject

    @Synchronized
    fun apply(seat: Int, action: JSONObject): JSONObject =
        data(NativeCalls.apply(currentHandle(), seat, action.toString())) as JSONObject

    /**
     * Returns Any because this reply's data is not cast to a JSONObject.
     */
    @Synchronized
    fun step(viewer: Int): Any = data(NativeCalls.step(currentHandle(), viewer))

    @Synchronized
    fun recommend(seat: Int): JSONObject =
        data(NativeCalls.recommend(currentHandle(), seat)) as JSONObject

    @Synchronized
    fun recommendAi(seat: Int): JSONObject =
        data(NativeCalls.recommendAi(currentHandle(), seat)) as JSONObject

    @Synchronized
    fun configureAi(difficulty: String): JSONObject =
        data(
            NativeCalls.configureAi(currentHandle(), JSONObject().put("difficulty", difficulty).toString()),
        ) as JSONObject

    @Synchronized
    internal fun attachModel(path: String, sha256: String): JSONObject =
        data(
            NativeCalls.attachModel(
                currentHandle(),
                JSONObject().put("path", path).put("sha256", sha256).toString(),
            ),
        ) as JSONObject

    @Synchronized
    fun chooseXiahuo(seat: Int, group: JSONArray): JSONObject =
        data(NativeCalls.chooseXiahuo(currentHandle(), seat, group.toString())) as JSONObject

    @Synchronized
    internal fun privateSnapshot(): String = data(NativeCalls.snapshot(currentHandle())).toString()

    @Synchronized
    override fun close() {
        if (handle != 0L) {
            NativeCalls.destroy(handle)
            // Zeroing the handle makes a second close a no-op and makes currentHandle throw
            // afterwards.
            handle = 0L
        }
    }
}
