/*
 * Runs one friend-room request chosen by its type string. "ready", "action"/"xiahuo" and "rematch"
 * send a JSON action to the room, then persist, publish and set friendNextAt 400 ms ahead on the
 * uptime clock. "share" exports the ended round, and any other type throws through error().
 */
package com.syranor.nativegame

import android.os.SystemClock
import org.json.JSONObject

internal class SubmitFriendAction(private val type: String, private val activity: GameActivity, private val room: FriendRoom, private val payload: JSONObject) : () -> Unit {
    override fun invoke() {
        when (type) {
            "ready" -> {
                // A payload without "ready" counts as ready=true; persistFriend runs both as the
                // action callback and straight after.
                room.action(JSONObject().put("type", "ready").put("ready", payload.optBoolean("ready", true))) { activity.persistFriend(room) }
                activity.persistFriend(room); activity.publishFriend(room); activity.friendNextAt = SystemClock.uptimeMillis() + 400
            }
            "action", "xiahuo" -> {
                val remoteAction = payload.getJSONObject("remote")
                val presentationId = payload.optString("presentationId", "")
                // A blank or missing presentationId is passed as null.
                room.action(remoteAction, presentationId.ifBlank { null }) { activity.persistFriend(room) }
                activity.persistFriend(room); activity.publishFriend(room); activity.friendNextAt = SystemClock.uptimeMillis() + 400
            }
            "share" -> activity.exportEndedRound(room)
            "rematch" -> { room.action(JSONObject().put("type", "rematch")) { activity.persistFriend(room) }; activity.persistFriend(room); activity.publishFriend(room); activity.friendNextAt = SystemClock.uptimeMillis() + 400 }
            else -> error("请先返回大厅")
        }
    }
}
