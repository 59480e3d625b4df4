package com.syranor.nativegame

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject

/**
 * The whole game screen, drawn on one Canvas: lobby, pickers, table and overlays. Every request
 * goes out through submit as a type and a payload.
 */
@SuppressLint("ViewConstructor")
class GameTableView(
    context: Context,
    private val submit: (String, JSONObject) -> Unit,
) : View(context) {
    class MeldMotion(val seat: Int, val index: Int, val start: Long)

    private class Button(val rect: RectF, val label: String, val enabled: Boolean, val onTap: () -> Unit)

    private val dp = resources.displayMetrics.density
    private val felt = Paint().apply { color = Color.rgb(22, 84, 58) }
    private val feltGrain = Paint().apply { shader = FeltShader }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    private var urgentListener: () -> Unit = {}
    private var soundEnabled = true
    private var resumeAvailable = false
    private var friendResumeAvailable = false
    private var localActionPending = false
    private var error: String? = null

    fun setUrgentCountdown(listener: () -> Unit) { urgentListener = listener }
    fun setSoundEnabled(value: Boolean) { soundEnabled = value; invalidate() }
    fun setResumeAvailable(value: Boolean) { resumeAvailable = value; invalidate() }
    fun setFriendResumeAvailable(value: Boolean) { friendResumeAvailable = value; invalidate() }
    fun setLocalActionPending(value: Boolean) { localActionPending = value; invalidate() }

    fun cancelInteraction() {}

    fun dismissOverlay(): Boolean {
        if (error == null) return false
        error = null
        invalidate()
        return true
    }

    fun hasTable(): Boolean = false
    fun canExitTable(): Boolean = !localActionPending
    fun showDifficultyPicker() {}
    fun showExitConfirm() {}
    fun showLobby() { invalidate() }
    fun showError(message: String) { error = message; invalidate() }
    fun update(state: JSONObject) {}
    fun flyToRiver(tile: Int, seat: Int) {}
    fun resolveDiscard(id: String, accepted: Boolean) {}

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), felt)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), feltGrain)
        text.textSize = 34 * dp
        text.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("字牌 · 双人", width / 2f, height * 0.2f, text)
        text.typeface = Typeface.DEFAULT
        for (control in controls()) drawButton(canvas, control)
        error?.let { message ->
            val box = errorBox()
            fill.color = Color.argb(235, 150, 28, 28)
            canvas.drawRoundRect(box, 8 * dp, 8 * dp, fill)
            text.textSize = 16 * dp
            canvas.drawText(message, box.centerX(), box.centerY() + 6 * dp, text)
        }
    }

    private fun errorBox() = RectF(width * 0.2f, height * 0.04f, width * 0.8f, height * 0.04f + 40 * dp)

    /** The tappable controls of the current screen, topmost last; drawing and touch share them. */
    private fun controls(): List<Button> {
        val list = mutableListOf<Button>()
        val centerX = width / 2f
        val entries = buildList {
            add("新对局" to { submit("new", JSONObject()) })
            if (resumeAvailable) add("继续本地对局" to { submit("resume", JSONObject()) })
            add("创建好友房" to { submit("friend_create", JSONObject()) })
            add("加入好友房" to { submit("friend_join", JSONObject()) })
            if (friendResumeAvailable) add("继续好友房" to { submit("friend_resume", JSONObject()) })
        }
        val buttonWidth = 150 * dp
        val gap = 12 * dp
        val total = entries.size * buttonWidth + (entries.size - 1) * gap
        entries.forEachIndexed { index, (label, onTap) ->
            val left = centerX - total / 2 + index * (buttonWidth + gap)
            list += Button(RectF(left, height * 0.42f, left + buttonWidth, height * 0.42f + 56 * dp), label, true, onTap)
        }
        val soundLabel = if (soundEnabled) "音效：开" else "音效：关"
        list += Button(RectF(centerX - 70 * dp, height * 0.72f, centerX + 70 * dp, height * 0.72f + 44 * dp), soundLabel, true) {
            submit("audio_toggle", JSONObject())
        }
        if (error != null) list += Button(errorBox(), "", true) { dismissOverlay() }
        return list
    }

    private fun drawButton(canvas: Canvas, button: Button) {
        if (button.label.isEmpty()) return
        fill.color = if (button.enabled) Color.rgb(236, 196, 92) else Color.rgb(120, 120, 110)
        canvas.drawRoundRect(button.rect, 10 * dp, 10 * dp, fill)
        text.color = Color.rgb(48, 30, 8)
        text.textSize = 18 * dp
        canvas.drawText(button.label, button.rect.centerX(), button.rect.centerY() + 6 * dp, text)
        text.color = Color.WHITE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            controls().lastOrNull { it.enabled && it.rect.contains(event.x, event.y) }?.onTap?.invoke()
        }
        return true
    }
}
