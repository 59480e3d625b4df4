/*
 * Runs GameActivity under Robolectric and drives it with touches, back presses and dialog buttons.
 * Each action ends in settle, which sleeps in 10 ms steps and advances the main looper by the real
 * time that passed. After each step it draws a frame and runs frame-commit callbacks only when
 * some are waiting. It also finds the activity's SoundPool through the private fields audio,
 * output and pool and marks each cached sound file loaded. sounds() then reads and clears the
 * recorded playbacks.
 */
package com.syranor.nativegame.device

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import com.syranor.nativegame.GameActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Device stand-in, not part of the app: GameActivity under Robolectric, driven as a person and a
 * phone would. It lets real time pass for the app's executors while the main looper's clock
 * follows, commits drawn frames, completes SoundPool loads and records the sounds played.
 */
class Device {
    private lateinit var controller: ActivityController<GameActivity>
    private val notified = mutableSetOf<String>()
    private var pool: SoundPool? = null

    val activity: GameActivity get() = controller.get()
    val screen: View get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    fun start(): Device {
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        controller.windowFocusChanged(true)
        notified.clear()
        settle(40)
        return this
    }

    fun restart() {
        close()
        start()
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        settle(40)
    }

    fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(MotionEvent.ACTION_DOWN, x1, y1)
        for (step in 1..10) {
            settle(16)
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10)
        }
        touch(MotionEvent.ACTION_UP, x2, y2)
        settle(40)
    }

    fun shot(file: File) {
        val view = screen
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: error("no dialog open")

    fun text(index: Int, value: String) {
        val fields = mutableListOf<EditText>()
        fun collect(view: View) {
            if (view is EditText) fields += view
            if (view is ViewGroup) for (child in 0 until view.childCount) collect(view.getChildAt(child))
        }
        collect(dialog().window!!.decorView)
        fields[index].setText(value)
    }

    fun button(positive: Boolean) {
        dialog().getButton(if (positive) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(40)
    }

    /** The back key; true once the activity is finishing. */
    fun back(): Boolean {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        settle(40)
        return activity.isFinishing
    }

    /** The last ACTION_SEND stream, read through the content resolver. */
    fun shared(): Pair<Uri, ByteArray> {
        var intent = shadowOf(activity).nextStartedActivity ?: error("nothing was shared")
        if (intent.action == Intent.ACTION_CHOOSER) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return uri to activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        screen.dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets real time pass for the executors while the main looper's clock follows it. */
    fun settle(milliseconds: Long) {
        val end = System.nanoTime() + milliseconds * 1_000_000
        var last = System.nanoTime()
        do {
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            commitFrame()
            loadSounds()
        } while (now < end)
    }

    /** Settles until the condition holds, for at most the given time; says whether it held. */
    fun until(milliseconds: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + milliseconds
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            settle(30)
        }
        return true
    }

    /** Draws a frame when the app waits for one and tells it the frame was committed. */
    private fun commitFrame() {
        val observer = screen.viewTreeObserver
        @Suppress("UNCHECKED_CAST")
        val callbacks = ViewTreeObserver::class.java.getDeclaredMethod("captureFrameCommitCallbacks").apply { isAccessible = true }
            .invoke(observer) as List<Runnable>?
        if (callbacks.isNullOrEmpty()) return
        screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
        callbacks.forEach(Runnable::run)
    }

    private fun soundPool(): SoundPool? = runCatching {
        var value: Any = activity
        for (name in listOf("audio", "output", "pool")) {
            value = value.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(value)!!
        }
        value as SoundPool
    }.getOrNull()

    private fun soundFiles() = File(activity.cacheDir, "sounds").listFiles().orEmpty().sortedBy { it.name }

    private fun loadSounds() {
        val current = soundPool() ?: return
        if (current !== pool) { pool = current; notified.clear() }
        for (file in soundFiles()) if (notified.add(file.path)) shadowOf(current).notifyPathLoaded(file.path, true)
    }

    /** The names of the sounds played since the last call. */
    fun sounds(): List<String> {
        val current = pool ?: return emptyList()
        val played = soundFiles().flatMap { file -> List(shadowOf(current).getPathPlaybacks(file.path).size) { file.nameWithoutExtension } }
        shadowOf(current).clearPlayed()
        return played
    }
}
