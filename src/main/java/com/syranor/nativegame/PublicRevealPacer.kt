/*
 * Pauses callers after a public event: update arms a key, rendered starts the countdown once the
 * event is drawn, and blocked stays true until the countdown ends.
 */
package com.syranor.nativegame

import android.os.SystemClock

internal const val REVEAL_MS = 1360L

internal class PublicRevealPacer(
    private val now: () -> Long = { SystemClock.uptimeMillis() }
) {
    private var key = ""
    private var deadline = 0L

    @Synchronized
    fun update(next: String) {
        if (next == key) return
        key = next
        deadline = if (next.isEmpty()) 0L else Long.MAX_VALUE
    }

    @Synchronized
    fun rendered(event: String) {
        if (event.isNotEmpty() && event == key && deadline == Long.MAX_VALUE) {
            deadline = now() + REVEAL_MS
        }
    }

    // The window ends minimumMs after rendering, so an event rendered at 1000 with minimumMs 500
    // unblocks at 1500.
    @Synchronized
    fun blocked(minimumMs: Long = REVEAL_MS): Boolean =
        key.isNotEmpty() && (deadline == Long.MAX_VALUE || now() < deadline - REVEAL_MS + minimumMs)
}
