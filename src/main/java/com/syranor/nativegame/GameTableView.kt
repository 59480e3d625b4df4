/*
 * Draws every screen from the last observation JSON passed to update. It rebuilds its tappable
 * Buttons on every frame and every touch from that same state, so hit areas always match what was
 * drawn. An open overlay replaces the base controls, in this priority: picker, exit confirm, chi
 * choices, settlement, own down-fire choice. An error banner sits above everything. The own hand
 * is kept as columns of slot numbers and synced through HandLayoutReconciler. Dragging a tile
 * above the discard line submits a discard tagged with a presentationId, which resolveDiscard
 * settles later. A main-thread runnable runs the turn countdown for each revision, and frames keep
 * being invalidated while meld motions or a flight are active.
 */
package com.syranor.nativegame

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole game screen, drawn on one Canvas: lobby, pickers, table and overlays, for both the
 * local observation and the friend-room view. Seat 0 is always this player. Every request goes out
 * through submit as a type and a payload.
 */
@SuppressLint("ViewConstructor")
class GameTableView(
    context: Context,
    private val submit: (String, JSONObject) -> Unit,
) : View(context) {
    /** A meld that appeared at start (uptime ms), lifted into place for a short while. */
    class MeldMotion(val seat: Int, val index: Int, val start: Long)

    /**
     * A button with an empty label is never drawn and serves only as a hit area over content that
     * drawOverlayPanel paints. A disabled button is drawn grey and ignored on tap.
     */
    private class Button(
        val rect: RectF,
        val label: String,
        val enabled: Boolean = true,
        val selected: Boolean = false,
        val onTap: () -> Unit,
    )

    /**
     * column and row give where the tile was picked up in columns, and slot is the tile carried. x
     * and y are the finger position in pixels, updated on every move.
     */
    private class Drag(val column: Int, val row: Int, val slot: Int, var x: Float, var y: Float)

    /**
     * A discarded tile that travels from the claim box to the last river position of seat, timed
     * from start on the uptime clock.
     */
    private class Flight(val tile: Int, val seat: Int, val start: Long)

    /**
     * Every layout value below is in dp and is multiplied by this before it reaches the Canvas.
     */
    private val dp = resources.displayMetrics.density
    private val main = Handler(Looper.getMainLooper())
    private val felt = Paint().apply { color = Color.rgb(22, 84, 58) }
    /**
     * Drawn over the plain felt colour on every frame to add texture.
     */
    private val feltGrain = Paint().apply { shader = FeltShader }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Dashed stroke used only for the discard line across the hand area.
        pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
        color = Color.argb(120, 255, 255, 255)
    }

    /**
     * Called once for each whole second from URGENT_SECONDS down to 1 while a countdown runs.
     */
    private var urgentListener: () -> Unit = {}
    private var soundEnabled = true
    private var resumeAvailable = false
    private var friendResumeAvailable = false
    /**
     * While true, the table exit button is disabled and a processing note shows above the hand.
     */
    private var localActionPending = false

    private var state: JSONObject? = null
    private var error: String? = null
    /**
     * Identifies the current error message. A later showError replaces it, so an older five-second
     * timer finds a different token and leaves the newer message up.
     */
    private var errorToken = Any()
    private var picker = false
    private var difficulty = "mid"
    private var rounds = LocalMatch.DEFAULT_ROUNDS
    private var exitConfirm = false
    private var chiChoices: List<JSONObject>? = null
    /**
     * Set when the player closes the settlement to look at the table. It is cleared by a new
     * layoutKey, or when the outcome goes from set back to null.
     */
    private var settlementHidden = false

    private val reconciler = HandLayoutReconciler()
    /**
     * Each inner list is one column of slot numbers. Index 20 is the joker, as handCounts builds
     * it. Later rows are drawn lower and on top of earlier ones.
     */
    private val columns = mutableListOf<MutableList<Int>>()
    private var drag: Drag? = null
    private val meldMotions = mutableListOf<MeldMotion>()
    private var flight: Flight? = null
    /**
     * Long.MIN_VALUE means no countdown is running. Any other value is the revision the countdown
     * was started for.
     */
    private var countdownRevision = Long.MIN_VALUE
    private var countdownStart = 0L
    private var lastUrgentSecond = -1L
    /**
     * Polls every 200 ms instead of once a second, so the displayed second changes close to its
     * boundary. Example: at 10.2 s elapsed, 15 − 10 gives 5, and the urgent listener fires once.
     * At 0 it redraws without posting again.
     */
    private val countdownTick = object : Runnable {
        override fun run() {
            val left = countdownLeft() ?: return
            if (left in 1..URGENT_SECONDS && left != lastUrgentSecond) {
                lastUrgentSecond = left
                urgentListener()
            }
            invalidate()
            if (left > 0) main.postDelayed(this, 200)
        }
    }

    fun setUrgentCountdown(listener: () -> Unit) { urgentListener = listener }
    fun setSoundEnabled(value: Boolean) { soundEnabled = value; invalidate() }
    fun setResumeAvailable(value: Boolean) { resumeAvailable = value; invalidate() }
    fun setFriendResumeAvailable(value: Boolean) { friendResumeAvailable = value; invalidate() }
    fun setLocalActionPending(value: Boolean) { localActionPending = value; invalidate() }

    /**
     * Drops a drag without dropping the tile, so the tile shows again at its origin.
     */
    fun cancelInteraction() {
        drag = null
        invalidate()
    }

    /** Closes the topmost overlay; false when none was open. */
    fun dismissOverlay(): Boolean {
        // Closes only the first open layer in this order. The settlement is hidden rather than
        // cleared, because it comes from state.
        when {
            error != null -> error = null
            chiChoices != null -> chiChoices = null
            exitConfirm -> exitConfirm = false
            picker -> picker = false
            settlementShown() -> settlementHidden = true
            else -> return false
        }
        invalidate()
        return true
    }

    fun hasTable(): Boolean = state != null

    fun canExitTable(): Boolean = !localActionPending

    fun showDifficultyPicker() {
        picker = true
        invalidate()
    }

    fun showExitConfirm() {
        exitConfirm = true
        invalidate()
    }

    /**
     * Returns to the lobby and clears all table state, animations and the hand layout. It leaves
     * error and settlementHidden as they are.
     */
    fun showLobby() {
        state = null
        picker = false
        exitConfirm = false
        chiChoices = null
        drag = null
        flight = null
        meldMotions.clear()
        columns.clear()
        reconciler.reset()
        main.removeCallbacks(countdownTick)
        invalidate()
    }

    fun showError(message: String) {
        error = message
        val token = Any()
        errorToken = token
        // The message clears itself after 5 s unless another showError came first.
        main.postDelayed({ if (errorToken === token) { error = null; invalidate() } }, 5000)
        invalidate()
    }

    fun update(next: JSONObject) {
        val previous = state
        val key = next.optString("layoutKey")
        // Same layout means the same layoutKey as the previous observation. The first observation,
        // or a new key, resets settlement hiding, meld motions and any flight.
        val sameLayout = previous != null && previous.optString("layoutKey") == key
        if (!sameLayout) {
            settlementHidden = false
            meldMotions.clear()
            flight = null
        }
        val now = SystemClock.uptimeMillis()
        if (sameLayout) {
            // Melds added since the last observation start a motion now. Example: seat 1 goes from
            // 2 to 3 melds, which gives MeldMotion(1, 2, now). Fewer melds give none.
            for (seat in 0..1) {
                val before = previous!!.getJSONArray("players").getJSONObject(seat).getJSONArray("melds").length()
                val after = next.getJSONArray("players").getJSONObject(seat).getJSONArray("melds").length()
                for (index in before until after) meldMotions += MeldMotion(seat, index, now)
            }
        }
        // An outcome that is present before and null now means a new round under the same layout,
        // so the next settlement shows again.
        if (previous?.isNull("outcome") == false && next.isNull("outcome")) settlementHidden = false
        state = next
        // Every update closes the picker and the chi chooser, because their choices may no longer
        // fit the new state.
        picker = false
        chiChoices = null
        // Syncs the columns with the seat-0 hand counts, or with null when the hand is absent, for
        // this layout and revision.
        reconciler.snapshot(columns, handCounts(next), key, next.optLong("revision"))
        // A drag whose origin cell no longer holds the same slot after the sync is abandoned.
        drag?.let { current -> if (columns.getOrNull(current.column)?.getOrNull(current.row) != current.slot) drag = null }
        // The countdown restarts only when the revision changes while it is this player's turn.
        // Repeated updates with the same revision keep the timer running.
        if (hasTurn(next)) {
            if (countdownRevision != next.optLong("revision")) {
                countdownRevision = next.optLong("revision")
                countdownStart = now
                lastUrgentSecond = -1
                main.removeCallbacks(countdownTick)
                main.post(countdownTick)
            }
        } else {
            countdownRevision = Long.MIN_VALUE
            main.removeCallbacks(countdownTick)
        }
        invalidate()
    }

    fun flyToRiver(tile: Int, seat: Int) {
        flight = Flight(tile, seat, SystemClock.uptimeMillis())
        invalidate()
    }

    fun resolveDiscard(id: String, accepted: Boolean) {
        reconciler.resolve(columns, id, accepted)
        invalidate()
    }

    /**
     * Builds 21 counts: indices 0 to 19 come from counts, and index 20 comes from jokers. Missing
     * entries read as 0. Returns null when seat 0 has no hand.
     */
    private fun handCounts(observation: JSONObject): IntArray? {
        val hand = observation.getJSONArray("players").getJSONObject(0).optJSONObject("hand") ?: return null
        val counts = hand.getJSONArray("counts")
        return IntArray(21) { if (it == 20) hand.optInt("jokers") else counts.optInt(it) }
    }

    private fun actions(): List<JSONObject> {
        val list = state?.optJSONArray("actions") ?: return emptyList()
        return List(list.length()) { list.getJSONObject(it) }
    }

    /**
     * Only the down-fire offer that seat 0 must choose. choosingDownFire must equal 0, so a choice
     * the opponent makes yields null.
     */
    private fun ownDownFire(observation: JSONObject? = state): JSONObject? =
        observation?.optJSONObject("downFire")?.takeIf { observation.optInt("choosingDownFire", -1) == 0 }

    /**
     * A turn means no outcome yet, and either available actions or a pending own down-fire choice.
     */
    private fun hasTurn(observation: JSONObject) =
        observation.isNull("outcome") && ((observation.optJSONArray("actions")?.length() ?: 0) > 0 || ownDownFire(observation) != null)

    private fun countdownLeft(): Long? {
        if (countdownRevision == Long.MIN_VALUE) return null
        // Whole seconds, truncated and never negative. Example: 3999 ms elapsed gives 15 − 3 = 12.
        return (TURN_SECONDS - (SystemClock.uptimeMillis() - countdownStart) / 1000).coerceAtLeast(0)
    }

    private fun online() = state?.optBoolean("online") == true
    private fun waitingRoom() = online() && state?.optBoolean("started") != true
    private fun settlementShown() = state?.isNull("outcome") == false && !settlementHidden

    // Layout, in dp of an 800x400 landscape screen scaled to the view.
    private val sw get() = width / dp
    private val sh get() = height / dp
    /**
     * Converts a dp rectangle given as left, top, width and height into pixels.
     */
    private fun box(left: Float, top: Float, w: Float, h: Float) = RectF(left * dp, top * dp, (left + w) * dp, (top + h) * dp)
    private val handBottom get() = sh - 6
    /**
     * Sits a full four-tile column plus 14 dp above handBottom. Drops respect that four-tile
     * limit, so the line clears the tallest column. Example: sh 400 gives 394 − 46 − 90 − 14 =
     * 244.
     */
    private val discardLine get() = handBottom - TILE_H - 3 * ROW_STEP - 14
    /**
     * Centres the columns in the width to the left of the 120 dp button strip. Example: sw 800
     * with 10 columns gives (680 − 400) / 2 + 10 = 150.
     */
    private fun handLeft() = ((sw - 120) - columns.size * COLUMN_W) / 2 + 10
    private fun handTile(column: Int, row: Int): RectF {
        val size = columns[column].size
        // The last row of a column rests at handBottom, and each earlier row sits ROW_STEP higher,
        // so every tile above shows its top part.
        return box(handLeft() + column * COLUMN_W, handBottom - TILE_H - (size - 1 - row) * ROW_STEP, TILE_W, TILE_H)
    }
    private fun riverTile(seat: Int, index: Int): RectF {
        val top = if (seat == 1) 60f else 160f
        // 15 tiles per row, 23 dp apart, with rows 27 dp apart. Seat 1 starts at 60 dp and seat 0
        // at 160 dp. Example: index 16 falls in column 1 of row 1.
        return box(sw - 362 + (index % 15) * 23, top + (index / 15) * 27, SMALL_W, SMALL_H)
    }
    private val claimBox get() = box(sw / 2 - 20 - 30, 138f, 40f, 50f)

    /** The tappable controls of what is on screen, topmost last; drawing and touch share them. */
    private fun controls(): List<Button> {
        // An overlay's buttons replace the base buttons, so controls under the panel cannot be
        // tapped. The error box is added last so a tap there wins.
        val list = (overlayControls() ?: baseControls()).toMutableList()
        if (error != null) list += Button(errorBox(), "", onTap = { dismissOverlay() })
        return list
    }

    private fun baseControls(): List<Button> {
        val list = mutableListOf<Button>()
        val current = state
        when {
            current == null -> lobbyControls(list)
            waitingRoom() -> waitingControls(current, list)
            else -> tableControls(current, list)
        }
        return list
    }

    /** The controls of the open overlay, or null when none is open. */
    private fun overlayControls(): List<Button>? {
        // The order here must match drawOverlayPanel, so that the drawn panel and its hit areas
        // belong to the same overlay.
        val list = mutableListOf<Button>()
        val current = state
        val choices = chiChoices
        val fire = ownDownFire()
        when {
            picker -> pickerControls(list)
            exitConfirm -> {
                list += Button(box(sw / 2 - 130, sh / 2 + 10, 120f, 40f), "退出") {
                    exitConfirm = false
                    submit("exit", JSONObject().put("confirmed", true))
                }
                list += Button(box(sw / 2 + 10, sh / 2 + 10, 120f, 40f), "取消") { dismissOverlay() }
            }
            choices != null -> {
                choices.forEachIndexed { index, choice ->
                    list += Button(choiceBox(index, choices.size), "", onTap = {
                        chiChoices = null
                        submit("action", JSONObject(choice.toString()))
                    })
                }
                list += Button(box(sw / 2 - 60, sh * 0.78f, 120f, 40f), "取消") { dismissOverlay() }
            }
            // Settlement and down-fire overlays need a table, so the lobby has no overlay beyond
            // the first three.
            current == null -> return null
            settlementShown() -> settlementControls(current, list)
            fire != null -> {
                val options = fire.getJSONArray("options")
                for (index in 0 until options.length()) {
                    // Each group's payload carries the group itself and, when present, the
                    // remoteOptions entry at the same index.
                    list += Button(choiceBox(index, options.length()), "", onTap = {
                        val payload = JSONObject().put("group", options.getJSONArray(index))
                        fire.optJSONArray("remoteOptions")?.optJSONObject(index)?.let { payload.put("remote", it) }
                        submit("xiahuo", payload)
                    })
                }
            }
            else -> return null
        }
        return list
    }

    private fun lobbyControls(list: MutableList<Button>) {
        val entries = buildList {
            add("新对局" to { submit("new", JSONObject()) })
            if (resumeAvailable) add("继续本地对局" to { submit("resume", JSONObject()) })
            add("创建好友房" to { submit("friend_create", JSONObject()) })
            add("加入好友房" to { submit("friend_join", JSONObject()) })
            if (friendResumeAvailable) add("继续好友房" to { submit("friend_resume", JSONObject()) })
        }
        // Row width for 150 dp buttons with 12 dp gaps. Example: 3 entries give 474, so the first
        // starts at sw / 2 − 237.
        val total = entries.size * 150f + (entries.size - 1) * 12f
        entries.forEachIndexed { index, (label, onTap) ->
            list += Button(box(sw / 2 - total / 2 + index * 162f, sh * 0.42f, 150f, 56f), label, onTap = onTap)
        }
        // Only submits the toggle. The label changes once setSoundEnabled is called back.
        list += Button(box(sw / 2 - 70, sh * 0.72f, 140f, 44f), if (soundEnabled) "音效：开" else "音效：关", onTap = {
            submit("audio_toggle", JSONObject())
        })
    }

    private fun pickerControls(list: MutableList<Button>) {
        DIFFICULTIES.forEachIndexed { index, (value, label) ->
            list += Button(box(sw / 2 - 230 + index * 118, sh / 2 - 60, 106f, 40f), label, selected = value == difficulty) { difficulty = value; invalidate() }
        }
        LocalMatch.ROUND_CHOICES.forEachIndexed { index, value ->
            list += Button(box(sw / 2 - 230 + index * 118, sh / 2, 106f, 40f), "${value}局", selected = value == rounds) { rounds = value; invalidate() }
        }
        list += Button(box(sw / 2 - 130, sh / 2 + 70, 120f, 40f), "开始") {
            picker = false
            submit("start_local", JSONObject().put("difficulty", difficulty).put("rounds", rounds))
        }
        list += Button(box(sw / 2 + 10, sh / 2 + 70, 120f, 40f), "取消") { dismissOverlay() }
    }

    private fun waitingControls(current: JSONObject, list: MutableList<Button>) {
        // The ready button disappears once seat 0 reports ready.
        if (current.optJSONArray("ready")?.optBoolean(0) != true) {
            list += Button(box(sw / 2 - 130, sh * 0.7f, 120f, 44f), "准备") { submit("ready", JSONObject().put("ready", true)) }
        }
        list += Button(box(sw / 2 + 10, sh * 0.7f, 120f, 44f), "离开房间") { submit("exit", JSONObject()) }
    }

    private fun tableControls(current: JSONObject, list: MutableList<Button>) {
        // Disabled while localActionPending is true.
        list += Button(box(sw - 78, 2f, 70f, 24f), "离桌", onTap = { submit("exit", JSONObject()) }, enabled = canExitTable())
        // Lets a hidden settlement be reopened while the outcome stands.
        if (!current.isNull("outcome") && settlementHidden) {
            list += Button(box(sw - 156, 2f, 70f, 24f), "结算") { settlementHidden = false; invalidate() }
        }
        // No action buttons are offered once the round has an outcome.
        if (!current.isNull("outcome")) return
        val own = actions()
        val entries = mutableListOf<Pair<String, () -> Unit>>()
        // Buttons follow the order hu, peng, chi, pass, and stack upward from the bottom. The last
        // entry sits at handBottom − 40 and each earlier one 46 dp higher. A blank huLabel falls
        // back to the default label.
        own.firstOrNull { it.optString("type") == "hu" }?.let { hu -> entries += current.optString("huLabel", "胡").ifBlank { "胡" } to { act(hu) } }
        own.firstOrNull { it.optString("type") == "peng" }?.let { peng -> entries += "碰" to { act(peng) } }
        val chis = own.filter { it.optString("type") == "chi" }
        // A single chi option is sent at once. Several options open the chooser overlay instead.
        if (chis.isNotEmpty()) entries += "吃" to { if (chis.size == 1) act(chis[0]) else { chiChoices = chis; invalidate() } }
        own.firstOrNull { it.optString("type") == "pass" }?.let { pass -> entries += "过" to { act(pass) } }
        entries.forEachIndexed { index, (label, onTap) ->
            list += Button(box(sw - 110, handBottom - 40 - (entries.size - 1 - index) * 46, 100f, 40f), label, onTap = onTap)
        }
    }

    /**
     * Sends a fresh object parsed from the action's text, so the receiver never holds the
     * observation's own JSON.
     */
    private fun act(action: JSONObject) = submit("action", JSONObject(action.toString()))

    private fun settlementControls(current: JSONObject, list: MutableList<Button>) {
        val top = sh * 0.92f - 48
        val labels = mutableListOf<Pair<String, () -> Unit>>()
        labels += "分享日志" to { submit("share", JSONObject()) }
        val match = current.optJSONObject("localMatch")
        when {
            // A finished local match, where the score count reaches the limit, offers a new match.
            // Otherwise a next round is offered unless matchClosed is set, and in that case
            // neither button appears.
            match != null && match.getJSONArray("scores").length() >= match.getInt("limit") -> labels += "新对局" to { submit("new", JSONObject()) }
            !current.optBoolean("matchClosed") -> labels += "下一局" to { submit("rematch", JSONObject()) }
        }
        // The trailing Unit gives the lambda type () -> Unit instead of the Boolean returned by
        // dismissOverlay.
        labels += "查看牌桌" to { dismissOverlay(); Unit }
        labels += "返回大厅" to { submit("exit", JSONObject().put("confirmed", true)) }
        val total = labels.size * 120f + (labels.size - 1) * 10f
        labels.forEachIndexed { index, (label, onTap) ->
            list += Button(box(sw / 2 - total / 2 + index * 130, top, 120f, 38f), label, onTap = onTap)
        }
    }

    private fun choiceBox(index: Int, count: Int): RectF {
        val w = 150f
        val total = count * w + (count - 1) * 12
        // 150 dp boxes with 12 dp gaps, centred. Example: 2 choices span 312 dp, starting at sw /
        // 2 − 156.
        return box(sw / 2 - total / 2 + index * (w + 12), sh * 0.3f, w, 130f)
    }

    private fun errorBox() = box(sw * 0.2f, 30f, sw * 0.6f, 40f)

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), felt)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), feltGrain)
        val current = state
        when {
            current == null -> label(canvas, "字牌 · 双人", sw / 2, sh * 0.2f, 34f, bold = true)
            waitingRoom() -> drawWaitingRoom(canvas, current)
            else -> drawTable(canvas, current)
        }
        // Base buttons are always drawn, even under an overlay. The overlay's dim layer and panel
        // then cover them.
        baseControls().forEach { drawButton(canvas, it) }
        overlayControls()?.let { overlay ->
            drawOverlayPanel(canvas, current)
            overlay.forEach { drawButton(canvas, it) }
        }
        error?.let { message ->
            val box = errorBox()
            fill.color = Color.argb(235, 150, 28, 28)
            canvas.drawRoundRect(box, 8 * dp, 8 * dp, fill)
            label(canvas, message, sw / 2, 56f, 16f)
        }
        // Keeps requesting frames while animations exist. drawMelds prunes expired motions and
        // drawTable drops an ended flight, which ends the loop.
        if (meldMotions.isNotEmpty() || flight != null) postInvalidateOnAnimation()
    }

    private fun drawOverlayPanel(canvas: Canvas, current: JSONObject?) {
        fill.color = Color.argb(150, 0, 0, 0)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)
        val panel = box(sw * 0.1f, sh * 0.08f, sw * 0.8f, sh * 0.84f)
        fill.color = Color.rgb(34, 46, 52)
        canvas.drawRoundRect(panel, 14 * dp, 14 * dp, fill)
        when {
            picker -> {
                label(canvas, "新对局：选择难度和局数", sw / 2, sh / 2 - 90, 20f, bold = true)
            }
            exitConfirm -> {
                label(canvas, "退出本局？", sw / 2, sh / 2 - 40, 22f, bold = true)
                label(canvas, "进度已保存，可在大厅继续本地对局。", sw / 2, sh / 2 - 10, 15f)
            }
            chiChoices != null -> {
                label(canvas, "选择吃法", sw / 2, sh * 0.22f, 20f, bold = true)
                // The claimed tile is shown after each choice's own slots, completing the group it
                // would form.
                val claim = current?.optInt("claimTile", -1) ?: -1
                chiChoices!!.forEachIndexed { index, choice ->
                    val slots = choice.optJSONArray("slots") ?: JSONArray()
                    val tiles = List(slots.length()) { slots.optInt(it, -1) }.let { if (claim >= 0) it + claim else it }
                    drawChoice(canvas, choiceBox(index, chiChoices!!.size), tiles, choice.optJSONArray("xiahuoOptions"))
                }
            }
            current != null && settlementShown() -> drawSettlement(canvas, current)
            current != null && ownDownFire() != null -> {
                label(canvas, "下火：选择一组", sw / 2, sh * 0.22f, 20f, bold = true)
                val options = ownDownFire()!!.getJSONArray("options")
                for (index in 0 until options.length()) {
                    val group = options.getJSONArray(index)
                    drawChoice(canvas, choiceBox(index, options.length()), List(group.length()) { group.optInt(it, -1) }, null)
                }
            }
        }
    }

    private fun drawChoice(canvas: Canvas, rect: RectF, tiles: List<Int>, fires: JSONArray?) {
        fill.color = Color.rgb(58, 76, 84)
        canvas.drawRoundRect(rect, 8 * dp, 8 * dp, fill)
        val left = rect.left / dp + 8
        // Tiles of the main group are 34 dp apart. Each down-fire group gets its own smaller row,
        // 30 dp below the previous one.
        tiles.forEachIndexed { index, slot -> drawTile(canvas, box(left + index * 34, rect.top / dp + 8, 32f, 42f), slot) }
        if (fires == null || fires.length() == 0) return
        label(canvas, "下火", left, rect.top / dp + 68, 12f, center = false)
        for (group in 0 until fires.length()) {
            val tilesOfGroup = fires.getJSONArray(group)
            for (index in 0 until tilesOfGroup.length()) {
                drawTile(canvas, box(left + 30 + index * 21, rect.top / dp + 58 + group * 30, SMALL_W - 2, SMALL_H - 2), tilesOfGroup.optInt(index, -1))
            }
        }
    }

    private fun drawSettlement(canvas: Canvas, current: JSONObject) {
        val outcome = current.getJSONObject("outcome")
        val left = sw * 0.14f
        // y is a running cursor in dp. Each section below moves it down by its own height.
        var y = sh * 0.08f + 30
        val winner = outcome.optInt("winner", -1)
        val title = when {
            outcome.optString("kind") == "draw" -> "流局"
            outcome.optString("kind") == "abandoned" -> "本局已中止"
            winner == 0 -> "你胡了"
            winner == 1 -> "${opponentName(current)}胡了"
            else -> "本局结束"
        }
        label(canvas, title, sw / 2, y, 24f, bold = true)
        y += 28
        if (outcome.optString("kind") == "hu") {
            val facts = buildList {
                add("胡息 ${outcome.optInt("huxi")}")
                add("${outcome.optInt("tun")} 囤")
                add("${outcome.optInt("fan")} 番")
                if (outcome.optBoolean("self_draw")) add("自摸")
                add("红字 ${outcome.optInt("red_count")}")
            }
            label(canvas, facts.joinToString("  ·  "), sw / 2, y, 15f)
            y += 22
        }
        val balance = outcomeBalance(outcome, 0)
        val pays = outcome.optJSONArray("pays") ?: JSONArray()
        // Only pays made by a seat other than the winner are listed, as pairs of seat and amount.
        // When there is no winner, the list is empty.
        val payText = List(pays.length()) { pays.getJSONArray(it) }.filter { winner >= 0 && it.getInt(0) != winner }
            .joinToString("  ") { "${if (it.getInt(0) == 0) "你" else opponentName(current)}付 ${it.getInt(1)}" }
        label(canvas, "本局 ${if (balance > 0) "+" else ""}$balance   $payText", sw / 2, y, 15f)
        y += 22
        // The scoring breakdown appears only for a hu outcome.
        current.optJSONObject("settlementInfo")?.takeIf { outcome.optString("kind") == "hu" }?.let { info ->
            val parts = buildList {
                if (!info.isNull("color")) add("${info.getString("color")} ×${info.opt("colorFan")}")
                add("${if (info.optBoolean("selfDraw")) "自摸" else "点炮"} ×${info.optInt("selfDrawFan")}")
                if (!info.isNull("royalFan")) add("${info.optString("winLabel")} ×${info.opt("royalFan")}")
                add("底分 ${info.optInt("baseScore")}")
            }
            label(canvas, parts.joinToString("  ·  "), sw / 2, y, 14f)
            y += 20
        }
        val blocks = outcome.optJSONArray("winning_blocks") ?: JSONArray()
        var x = left
        y += 4
        for (index in 0 until blocks.length()) {
            val block = blocks.getJSONObject(index)
            val slots = block.getJSONArray("slots")
            // A block that would pass 86 % of the width starts a new row 48 dp lower.
            if (x + slots.length() * 21 > sw * 0.86f) { x = left; y += 48 }
            for (tile in 0 until slots.length()) drawTile(canvas, box(x + tile * 21, y, SMALL_W - 2, SMALL_H - 2), slots.optInt(tile, -1))
            // slots × 10.5 is half the block width at a 21 dp step, so the huxi value is centred
            // under it.
            label(canvas, "${block.optInt("huxi")}", x + slots.length() * 10.5f, y + SMALL_H + 10, 11f)
            x += slots.length() * 21 + 10
        }
        if (blocks.length() > 0) y += 44
        current.optJSONArray("wall")?.takeIf { it.length() > 0 }?.let { wall ->
            label(canvas, "底牌", left, y + 16, 13f, center = false)
            // Shows at most 28 of the remaining wall tiles.
            for (index in 0 until minOf(wall.length(), 28)) drawTile(canvas, box(left + 32 + index * 19, y, 18f, 22f), wall.optInt(index, -1))
            y += 28
        }
        current.optJSONObject("localMatch")?.let { match ->
            val scores = match.getJSONArray("scores")
            val total = List(scores.length()) { scores.getInt(it) }.sum()
            label(canvas, "第 ${match.getInt("round")}/${match.getInt("limit")} 局   总分 ${if (total > 0) "+" else ""}$total", sw / 2, y + 14, 14f)
        }
        current.optJSONArray("nextReady")?.let { ready ->
            if (current.optBoolean("online")) {
                label(canvas, "下一局：你${readiness(ready, 0)}  好友${readiness(ready, 1)}", sw / 2, y + 14, 14f)
            }
        }
    }

    private fun opponentName(current: JSONObject) = current.optString("opponentName", "").ifBlank { "电脑" }

    private fun readiness(ready: JSONArray, seat: Int) = if (ready.optBoolean(seat)) "已准备" else "未准备"

    private fun drawWaitingRoom(canvas: Canvas, current: JSONObject) {
        label(canvas, "好友房", sw / 2, sh * 0.16f, 20f)
        label(canvas, "房间号 ${current.optString("roomId")}", sw / 2, sh * 0.32f, 38f, bold = true)
        label(canvas, if (current.optBoolean("opponentJoined")) "好友已加入" else "等待好友加入…", sw / 2, sh * 0.45f, 18f)
        val ready = current.optJSONArray("ready") ?: JSONArray()
        label(canvas, "你：${readiness(ready, 0)}    好友：${readiness(ready, 1)}", sw / 2, sh * 0.56f, 16f)
        if (current.optBoolean("syncPending")) label(canvas, "同步中…", sw / 2, sh * 0.64f, 14f)
    }

    private fun drawTable(canvas: Canvas, current: JSONObject) {
        val players = current.getJSONArray("players")
        // Top bar: round, totals, wall, sync.
        val round = current.optJSONObject("localMatch")?.let { "第 ${it.getInt("round")}/${it.getInt("limit")} 局" }
            ?: "第 ${current.optInt("roundNumber", 1)} 局"
        val totals = current.optJSONArray("matchTotals")
        val parts = mutableListOf(round)
        if (totals != null) parts += "总分 你 ${totals.optInt(0)} : ${opponentName(current)} ${totals.optInt(1)}"
        parts += "余牌 ${current.optInt("wallCount")}"
        if (current.optBoolean("online")) parts += "房间 ${current.optString("roomId")}"
        if (current.optBoolean("syncPending")) parts += "同步中…"
        label(canvas, parts.joinToString("   "), 10f, 18f, 14f, center = false)
        // A null or missing activeSeat reads as −1, meaning no seat.
        val active = if (current.isNull("activeSeat")) -1 else current.optInt("activeSeat", -1)
        // The first matching case wins. An outcome overrides everything, then this player's own
        // down-fire choice, then this player's turn.
        val turnText = when {
            !current.isNull("outcome") -> "本局结束"
            ownDownFire() != null -> "请选择下火"
            actions().isNotEmpty() || active == 0 -> "轮到你"
            active == 1 || current.optJSONObject("downFire") != null -> "${opponentName(current)}思考中"
            else -> ""
        }
        label(canvas, turnText, sw / 2 - 30, 236f, 15f, bold = true)
        countdownLeft()?.let { left ->
            text.color = if (left <= URGENT_SECONDS) Color.rgb(255, 120, 100) else Color.WHITE
            label(canvas, "$left", sw / 2 + 20, 170f, 22f, bold = true)
            text.color = Color.WHITE
        }

        // Opponent: hidden hand, huxi, king draw.
        val opponent = players.getJSONObject(1)
        val kingDraws = current.optJSONArray("kingDraws")
        label(canvas, "${opponentName(current)}  胡息 ${opponent.optInt("huxi")}${if (kingDraws?.isNull(1) == false) "  摸王" else ""}", 10f, 46f, 13f, center = false)
        val backs = opponent.optInt("handCount")
        // Opponent tile backs overlap at a 9 dp step, one for each tile in handCount.
        for (index in 0 until backs) drawTile(canvas, box(170f + index * 9, 32f, 12f, 18f), -1)
        drawMelds(canvas, opponent.getJSONArray("melds"), 1, 60f)
        val own = players.getJSONObject(0)
        label(canvas, "你  胡息 ${own.optInt("huxi")}${if (kingDraws?.isNull(0) == false) "  摸王" else ""}", 10f, 152f, 13f, center = false)
        drawMelds(canvas, own.getJSONArray("melds"), 0, 158f)
        // A flight that has ended is dropped before the rivers are drawn, so this frame shows its tile there.
        val flightNow = SystemClock.uptimeMillis()
        if (flight?.let { flightNow - it.start >= FLIGHT_MS } == true) flight = null
        for (seat in 0..1) drawRiver(canvas, players.getJSONObject(seat).getJSONArray("discards"), seat)

        // Claim tile with its source and owner.
        if (!current.isNull("claimTile")) {
            val owner = current.optInt("claimBy", -1)
            val who = if (owner == 0) "你" else if (owner == 1) opponentName(current) else ""
            val how = if (current.optString("claimSource") == "draw") "摸" else "打"
            drawTile(canvas, claimBox, current.optInt("claimTile"))
            label(canvas, "$who$how", claimBox.centerX() / dp, claimBox.bottom / dp + 16, 13f)
        }
        flight?.let { moving ->
            val progress = (flightNow - moving.start) / FLIGHT_MS.toFloat()
            val count = players.getJSONObject(moving.seat).getJSONArray("discards").length()
            // The target is the seat's newest river position. drawRiver skips that tile while the
            // flight lasts, so it is not shown twice. An empty river falls back to index 0.
            val target = riverTile(moving.seat, (count - 1).coerceAtLeast(0))
            val from = claimBox
            val rect = RectF(
                from.left + (target.left - from.left) * progress, from.top + (target.top - from.top) * progress,
                from.right + (target.right - from.right) * progress, from.bottom + (target.bottom - from.bottom) * progress,
            )
            drawTile(canvas, rect, moving.tile)
        }

        // Own hand with the discard line.
        canvas.drawLine(10 * dp, discardLine * dp, (sw - 120) * dp, discardLine * dp, line)
        val moving = drag
        // The dragged tile is left out of its cell and drawn afterwards at the finger, so it stays
        // on top.
        columns.forEachIndexed { column, tiles ->
            tiles.forEachIndexed { row, slot ->
                if (moving == null || moving.column != column || moving.row != row) drawTile(canvas, handTile(column, row), slot)
            }
        }
        moving?.let { drawTile(canvas, RectF(it.x - TILE_W * dp / 2, it.y - TILE_H * dp / 2, it.x + TILE_W * dp / 2, it.y + TILE_H * dp / 2), it.slot) }
        if (localActionPending) label(canvas, "处理中…", sw / 2, discardLine - 4, 12f)
    }

    private fun drawMelds(canvas: Canvas, melds: JSONArray, seat: Int, top: Float) {
        val now = SystemClock.uptimeMillis()
        meldMotions.removeAll(MeldMotionExpired(now))
        for (index in 0 until melds.length()) {
            val meld = melds.getJSONObject(index)
            val tiles = meld.getJSONArray("tiles")
            // A new meld drops in from above during its motion.
            val lift = meldMotions.firstOrNull(MeldMotionAt(seat, index))?.let { (1f - (now - it.start) / 410f) * 24f } ?: 0f
            val left = 10f + index * 24
            for (row in 0 until tiles.length()) {
                val slot = if (tiles.isNull(row)) -1 else tiles.getInt(row)
                // A null tile draws as a back. Face-up tiles of a concealed meld are drawn dimmed.
                drawTile(canvas, box(left, top + row * 18 - lift, SMALL_W - 2, SMALL_H - 2), slot, dim = meld.optBoolean("concealed") && slot >= 0)
            }
        }
    }

    private fun drawRiver(canvas: Canvas, discards: JSONArray, seat: Int) {
        val moving = flight
        for (index in 0 until discards.length()) {
            if (moving != null && moving.seat == seat && index == discards.length() - 1) continue
            drawTile(canvas, riverTile(seat, index), discards.optInt(index, -1))
        }
    }

    /** Slot -1 is a tile back. */
    private fun drawTile(canvas: Canvas, rect: RectF, slot: Int, dim: Boolean = false) {
        val radius = rect.width() * 0.14f
        // Any slot outside 0..20 draws a back, not only −1.
        if (slot !in 0..20) {
            fill.color = Color.rgb(14, 40, 64)
            canvas.drawRoundRect(rect, radius, radius, fill)
            fill.color = Color.rgb(38, 92, 140)
            val edge = 1.5f * dp
            canvas.drawRoundRect(rect.left + edge, rect.top + edge, rect.right - edge, rect.bottom - edge, radius, radius, fill)
            return
        }
        fill.color = Color.rgb(120, 110, 88)
        // A darker shape shifted down by 6 % of the height, under the face, gives the tile a
        // raised edge.
        canvas.drawRoundRect(rect.left, rect.top + rect.height() * 0.06f, rect.right, rect.bottom, radius, radius, fill)
        fill.color = if (dim) Color.rgb(214, 206, 186) else Color.rgb(250, 244, 226)
        canvas.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom - rect.height() * 0.06f, radius, radius, fill)
        // Slot 20 has its own colour. Slots whose value modulo 10 is in RED_NUMBERS are red, so
        // slots 1 and 11 share a colour. All others are dark.
        text.color = if (slot == 20) Color.rgb(160, 60, 170) else if (slot % 10 in RED_NUMBERS) Color.rgb(200, 30, 30) else Color.rgb(25, 25, 25)
        text.textSize = rect.width() * 0.72f
        text.textAlign = Paint.Align.CENTER
        text.typeface = Typeface.DEFAULT_BOLD
        // The face sits in the top part, which stays visible when tiles overlap in a column.
        canvas.drawText(TILE_FACES[slot], rect.centerX(), rect.top + rect.width() * 0.82f, text)
        // The text paint is shared with label, so its colour and typeface are restored after
        // drawing a tile.
        text.color = Color.WHITE
        text.typeface = Typeface.DEFAULT
    }

    /**
     * x and y are in dp, and y is the text baseline, not the top.
     */
    private fun label(canvas: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean = false, center: Boolean = true) {
        text.textSize = size * dp
        text.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        text.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(value, x * dp, y * dp, text)
        text.typeface = Typeface.DEFAULT
    }

    private fun drawButton(canvas: Canvas, button: Button) {
        if (button.label.isEmpty()) return
        fill.color = when {
            !button.enabled -> Color.rgb(120, 120, 110)
            button.selected -> Color.rgb(196, 74, 40)
            else -> Color.rgb(236, 196, 92)
        }
        canvas.drawRoundRect(button.rect, 10 * dp, 10 * dp, fill)
        text.color = if (button.selected) Color.WHITE else Color.rgb(48, 30, 8)
        // Buttons shorter than 30 dp get smaller text.
        label(canvas, button.label, button.rect.centerX() / dp, button.rect.centerY() / dp + 6, if (button.rect.height() < 30 * dp) 13f else 17f)
        text.color = Color.WHITE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Counts as a control hit when the finger is on any button, or when any overlay is
                // open at all.
                val controlHit = controls().any { it.rect.contains(event.x, event.y) } || overlayControls() != null
                // Hand drags are considered only at a started table. canBeginHandDrag also
                // receives whether a discard is still pending in the reconciler.
                if (state != null && !waitingRoom() && canBeginHandDrag(controlHit, reconciler.hasPending)) {
                    handHit(event.x, event.y)?.let { (column, row) ->
                        drag = Drag(column, row, columns[column][row], event.x, event.y)
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> drag?.let { it.x = event.x; it.y = event.y; invalidate() }
            MotionEvent.ACTION_UP -> {
                val moving = drag
                drag = null
                if (moving != null) drop(moving, event.x, event.y)
                else controls().lastOrNull { it.enabled && it.rect.contains(event.x, event.y) }?.onTap?.invoke()
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> cancelInteraction()
        }
        return true
    }

    private fun handHit(x: Float, y: Float): Pair<Int, Int>? {
        for (column in columns.indices) {
            // Rows are checked from the last, which is drawn on top, so a tap on an overlap picks
            // the visible tile.
            for (row in columns[column].indices.reversed()) {
                if (handTile(column, row).contains(x, y)) return column to row
            }
        }
        return null
    }

    private fun drop(moving: Drag, x: Float, y: Float) {
        val current = state ?: return
        if (y < discardLine * dp) {
            // A drop above the line needs an offered discard action for that slot. Otherwise
            // nothing happens and the tile shows again in its column.
            val action = actions().firstOrNull { it.optString("type") == "discard" && it.optInt("slot", -1) == moving.slot } ?: return
            val counts = handCounts(current) ?: return
            val id = UUID.randomUUID().toString()
            val started = reconciler.beginDiscard(
                columns, counts, current.optString("layoutKey"), current.optLong("revision"),
                moving.column, moving.row, moving.slot, id,
            )
            // Sent only if the reconciler accepted the pending discard. The copied action carries
            // the id that resolveDiscard later receives.
            if (started) submit("action", JSONObject(action.toString()).put("presentationId", id))
            return
        }
        // Dropped in the hand: the tile moves to the column under the finger, or a new one.
        val target = ((x / dp - handLeft()) / COLUMN_W).toInt()
        // Dropping on the same column, or left of the hand, leaves the layout unchanged.
        if (target == moving.column || target < 0) return
        // A target column that already holds four tiles refuses the drop.
        if (target < columns.size && columns[target].size >= 4) return
        columns[moving.column].removeAt(moving.row)
        if (target < columns.size) columns[target].add(moving.slot) else columns.add(mutableListOf(moving.slot))
        // A column emptied by the move is removed, which shifts the indices of the columns after
        // it.
        columns.removeAll(IsEmptyIntList)
    }

    private companion object {
        /**
         * Sizes are in dp. TURN_SECONDS is the countdown length, and FLIGHT_MS is the length of
         * the discard flight.
         */
        const val TILE_W = 38f
        const val TILE_H = 46f
        const val COLUMN_W = 40f
        const val ROW_STEP = 30f
        const val SMALL_W = 22f
        const val SMALL_H = 26f
        const val TURN_SECONDS = 15L
        const val URGENT_SECONDS = 5L
        const val FLIGHT_MS = 320L
        val RED_NUMBERS = setOf(1, 6, 9)
        /**
         * 21 faces, indexed by slot number, so slot 20 uses the last one.
         */
        val TILE_FACES = "一二三四五六七八九十".map(Char::toString) + "壹贰叁肆伍陆柒捌玖拾".map(Char::toString) + "王"
        val DIFFICULTIES = listOf("easy" to "简单", "mid" to "普通", "hard" to "困难", "devil" to "魔王")
    }
}
