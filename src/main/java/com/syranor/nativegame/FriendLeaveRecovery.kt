package com.syranor.nativegame

/**
 * Finishes a recorded leave: the room is left on the server and its record forgotten. A room the
 * server no longer accepts (401, 403, 404) is forgotten too; any other failure keeps the record
 * for the next pass.
 */
internal class FriendLeaveRecovery(private val store: FriendSessionStore) {
    fun recover(key: String) {
        if (!store.acquire(key)) return
        try {
            val credentials = store.credentials(key) ?: return
            try {
                FriendRoom.leave(credentials)
            } catch (failure: Throwable) {
                if (!FriendSessionStore.invalid(failure)) throw failure
            }
            store.forget(key)
        } finally {
            store.release(key)
        }
    }
}
