package com.syranor.nativegame

/**
 * Settles a canceled connection intent. One that was already attempted may have made a seat on the
 * server, so it is connected again with the same intent and finished as not wanted, which queues
 * the room for leaving. A 4xx answer will not change on retry, so the intent is forgotten.
 */
internal class FriendConnectionRecovery(private val store: FriendSessionStore) {
    fun recover(intent: String) {
        if (!store.acquireConnection(intent)) return
        try {
            // Null means the intent was never attempted and has been dropped.
            val record = store.beginConnection(intent) ?: return
            val room = try {
                FriendRoom.connect(record)
            } catch (failure: RoomHttpError) {
                if (failure.status in 400..499) store.forgetConnection(intent)
                throw failure
            }
            store.finishConnection(intent, room.credentials(), false)
        } finally {
            store.releaseConnection(intent)
        }
    }
}
