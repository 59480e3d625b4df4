package com.syranor.nativegame

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Runs audio timers on the main thread, on the uptime clock that Handler delays use.
 */
internal class AndroidGameAudioClock : GameAudioClock {
    private val handler = Handler(Looper.getMainLooper())

    override fun now(): Long = SystemClock.uptimeMillis()
    override fun post(task: Runnable, delayMs: Long) { handler.postDelayed(task, delayMs) }
    override fun cancel(task: Runnable) = handler.removeCallbacks(task)
}
