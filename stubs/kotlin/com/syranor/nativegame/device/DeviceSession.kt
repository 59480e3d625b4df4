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
import android.widget.EditText
import com.syranor.nativegame.GameActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

/**
 * Device stand-in, not part of the app: runs GameActivity under Robolectric with real drawing and
 * reads one command a line on standard input, answering each with one line:
 * tap X Y | drag X1 Y1 X2 Y2 | wait MS | shot FILE.png | text N VALUE | button positive|negative |
 * back | shared FILE | restart | quit. Like a device it completes SoundPool loads, and each answer
 * ends with the sounds that the app played meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSession {
    private lateinit var controller: ActivityController<GameActivity>
    private val notified = mutableSetOf<String>()
    private var pool: SoundPool? = null

    private val activity get() = controller.get()
    private val screen: View get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun run() {
        start()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val words = line.split(Regex("\\s+"))
            val answer = try {
                if (words[0] == "quit") break
                command(words, line)
            } catch (failure: Throwable) {
                "error ${failure.javaClass.simpleName}: ${failure.message}"
            }
            settle(40)
            println("$answer${sounds()}")
            System.out.flush()
        }
        controller.pause().stop().destroy()
    }

    private fun command(words: List<String>, line: String): String = when (words[0]) {
        "tap" -> {
            val (x, y) = words.drop(1).map(String::toFloat)
            touch(MotionEvent.ACTION_DOWN, x, y)
            touch(MotionEvent.ACTION_UP, x, y)
            "ok"
        }
        "drag" -> {
            val (x1, y1, x2, y2) = words.drop(1).map(String::toFloat)
            touch(MotionEvent.ACTION_DOWN, x1, y1)
            for (step in 1..10) {
                settle(16)
                touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10)
            }
            touch(MotionEvent.ACTION_UP, x2, y2)
            "ok"
        }
        "wait" -> { settle(words[1].toLong()); "ok" }
        "shot" -> {
            val view = screen
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(words[1]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            "ok ${view.width}x${view.height}"
        }
        "text" -> {
            val value = line.split(Regex("\\s+"), 3).getOrElse(2) { "" }
            val fields = mutableListOf<EditText>()
            fun collect(view: View) {
                if (view is EditText) fields += view
                if (view is ViewGroup) for (index in 0 until view.childCount) collect(view.getChildAt(index))
            }
            collect(dialog().window!!.decorView)
            fields[words[1].toInt()].setText(value)
            "ok"
        }
        "button" -> {
            val which = if (words[1] == "positive") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE
            dialog().getButton(which).performClick()
            "ok"
        }
        "back" -> {
            @Suppress("DEPRECATION")
            activity.onBackPressed()
            if (activity.isFinishing) "finished" else "ok"
        }
        "shared" -> {
            var intent = shadowOf(activity).nextStartedActivity ?: error("nothing was shared")
            if (intent.action == Intent.ACTION_CHOOSER) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            File(words[1]).writeBytes(bytes)
            "ok $uri ${bytes.size} bytes"
        }
        "restart" -> {
            controller.pause().stop().destroy()
            start()
            "ok"
        }
        else -> "error unknown command"
    }

    private fun start() {
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        controller.windowFocusChanged(true)
        notified.clear()
        settle(40)
    }

    private fun dialog(): AlertDialog =
        (ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: error("no dialog open"))

    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        screen.dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets real time pass for the executors while the main looper's clock follows it. */
    private fun settle(milliseconds: Long) {
        val end = System.nanoTime() + milliseconds * 1_000_000
        var last = System.nanoTime()
        do {
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            loadSounds()
        } while (now < end)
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

    private fun sounds(): String {
        val current = pool ?: return ""
        val played = soundFiles().flatMap { file ->
            List(shadowOf(current).getPathPlaybacks(file.path).size) { file.nameWithoutExtension }
        }
        shadowOf(current).clearPlayed()
        return if (played.isEmpty()) "" else " sounds: ${played.joinToString(",")}"
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(DeviceSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
