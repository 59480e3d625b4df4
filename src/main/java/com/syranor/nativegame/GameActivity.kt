/*
 * Runs the game screen and routes each table gesture either to a local match against an on-device
 * AI engine or to a networked friend room. Three single-thread schedulers split the work. worker
 * runs the local game, its action log, its save files and the AI tick; networkWorker polls and
 * submits to the current FriendRoom; recoveryWorker retries canceled connections and pending
 * leaves kept by FriendSessionStore. Background results reach the view only through posts to the
 * main handler, and each post first checks disposed and whether the room or game is still the
 * current one. connectionEpoch is bumped whenever a connection is requested or abandoned, so a
 * late callback from a stale attempt can tell that it lost.
 */
package com.syranor.nativegame

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class GameActivity : Activity() {
    /**
     * Every view and audio update from a background task is posted here, so GameTableView is only
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Local game work (submitted requests, the periodic AI tick, publish, record) runs here one
     * task at a time, which keeps game, log, revision and localMatch consistent without locks.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Friend room operations run here one at a time, and the friend presentation fields
     * (friendPublished, heldRiver, revealUntil, pollAt) are changed from this thread.
     */
    private val networkWorker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Runs only the periodic retry loop over canceled connections and pending leaves, so slow
     * recovery calls never delay game or room ticks.
     */
    private val recoveryWorker = Executors.newSingleThreadScheduledExecutor()
    private lateinit var friendSessions: FriendSessionStore
    private lateinit var leaveRecovery: FriendLeaveRecovery
    private lateinit var nativeLogSync: NativeLogSync
    /**
     * Bumped on each new connect request, friend exit, local start or resume, invalid room and
     * destroy; a connection callback compares the value it captured at request time to know
     * whether it is still wanted.
     */
    private val connectionEpoch = AtomicLong()
    /**
     * Intent id of the friend connection being set up. Set and cleared on main; while non-null,
     * back is treated like leaving a table.
     */
    @Volatile private var connectingIntent: String? = null
    @Volatile private var disposed = false

    private lateinit var table: GameTableView
    private lateinit var audio: GameAudio
    private var game: NativeGame? = null
    /**
     * Set on worker for the duration of a submitted task; tick and later submitted tasks check it
     * before touching the game.
     */
    private var busy = false
    /**
     * Main-thread flag allowing one local request in flight; it mirrors
     * table.setLocalActionPending so the view can lock input.
     */
    private var localRequestPending = false
    /**
     * Uptime before which tick will not advance the local game; each move pushes it forward to
     * pace the AI.
     */
    private var nextAt = 0L
    @Volatile private var paused = false
    private var localMatch = LocalMatch()
    /**
     * Revision of the last published observation, -1 when no game has been published since the
     * last reset.
     */
    private var revision = -1L
    /**
     * JSON log of the local round: entry 0 is metadata, and each later entry records one move
     * together with the full private snapshot after it.
     */
    private var log = JSONArray()
    /**
     * Reveal pacing for local draw claims, separate from the friend pacer so the two modes never
     * block each other.
     */
    private val localReveal = PublicRevealPacer()
    private val friendReveal = PublicRevealPacer()
    @Volatile private var friend: FriendRoom? = null
    /**
     * Previous local observation, compared against the next one in publish to detect a claim tile
     * that has settled into a river.
     */
    private var lastPublished: JSONObject? = null
    /**
     * Previous friend view; publishFriend compares against it to animate claims and to replay
     * absorbed draws.
     */
    private var friendPublished: JSONObject? = null
    /**
     * Tile and seat of a draw-pass discard shown as a transient claim; tickFriend flies it to the
     * river once revealUntil has passed.
     */
    private var heldRiver: Pair<Int, Int>? = null
    /**
     * Uptime until which tickFriend holds the transient draw on screen before doing anything else.
     */
    private var revealUntil = 0L
    private var backCallback: OnBackInvokedCallback? = null
    /**
     * The network schedule skips the friend tick until uptime reaches this value; it is set to
     * back off after errors and to pace draws.
     */
    internal var friendNextAt = 0L
    /**
     * Throttles friend polling to one poll per 450 ms of uptime.
     */
    private var pollAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Session store and leave recovery share one store instance, so the recovery loop and live
        // connections see the same records.
        friendSessions = FriendSessionStore(filesDir)
        leaveRecovery = FriendLeaveRecovery(friendSessions)
        // Log upload gets an endpoint only when running under the exact release package name; any
        // other package id passes null.
        nativeLogSync = NativeLogSync(
            filesDir,
            if (packageName == "com.syranor.nativegame") "https://phz.example" else null,
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audio = GameAudio(this)
        // Every table gesture is sent to submit as a type string plus a JSON payload; the urgent
        // countdown callback only plays a sound.
        table = GameTableView(this) { type, payload -> submit(type, payload) }
            .also { view -> view.setUrgentCountdown { audio.play("countdown") } }
        table.setSoundEnabled(audio.enabled)
        setContentView(table)
        // From Android 13 back is delivered through OnBackInvokedCallback; older versions reach
        // navigateBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { navigateBack() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback,
            )
            backCallback = callback
        }
        immersive()
        // The save-file and session checks run off the main thread, and their results are posted
        // back only if the activity still exists.
        worker.execute {
            val nativeAvailable = File(filesDir, "native-round.json").isFile
            val friendAvailable = friendSessions.canResume()
            main.post {
                if (!disposed) {
                    table.setResumeAvailable(nativeAvailable)
                    table.setFriendResumeAvailable(friendAvailable)
                }
            }
        }
        // Runs the local AI tick on worker every 150 ms, so it is serialized with submitted local
        // requests and never runs at the same time as one.
        worker.scheduleWithFixedDelay(
            { if (!paused && !disposed) tick() },
            150,
            150,
            TimeUnit.MILLISECONDS,
        )
        networkWorker.scheduleWithFixedDelay(
            {
                // Reads friend once so the checks and the task use the same room even if another
                // thread replaces it meanwhile.
                val room = friend
                if (!paused && !disposed && room != null &&
                    SystemClock.uptimeMillis() >= friendNextAt
                ) {
                    // Passes the room to remoteTask, which takes the store lock for that room
                    // before running the operation.
                    remoteTask(room, operation = TickFriendAction(this, room))
                }
            },
            150,
            150,
            TimeUnit.MILLISECONDS,
        )
        // Every 3 s after a 300 ms delay: canceled connections first, then pending leaves. Each
        // record's failure is swallowed so one bad record does not stop the rest, and both loops
        // stop early once paused or disposed.
        recoveryWorker.scheduleWithFixedDelay(
            {
                if (!paused && !disposed) {
                    for (credentials in friendSessions.canceledConnections()) {
                        if (disposed || paused) break
                        // A new FriendConnectionRecovery is built for each record; only leave
                        // recovery reuses a long-lived instance.
                        runCatching { FriendConnectionRecovery(friendSessions).recover(credentials) }
                    }
                }
                if (!paused && !disposed) {
                    for (credentials in friendSessions.pendingLeaves()) {
                        if (disposed || paused) break
                        runCatching { leaveRecovery.recover(credentials) }
                    }
                }
            },
            300,
            3000,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * From Android 11 system bars are hidden through the insets controller; older versions use the
     * deprecated visibility flags, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.decorView.windowInsetsController?.apply {
                // Bars shown by an edge swipe are transient and hide again by themselves.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // audio is lateinit, so it is checked before use; sound resumes only when the window is
        // focused and the activity is not paused.
        if (::audio.isInitialized) {
            if (hasFocus && !paused) audio.resume() else audio.pause()
        }
        // Regaining focus re-applies immersive mode, because dialogs and swipes can bring the
        // system bars back.
        if (hasFocus) immersive()
    }

    override fun onResume() {
        super.onResume()
        // Cleared before audio resumes, so the scheduled ticks restart on their next 150 ms run.
        paused = false
        if (::audio.isInitialized) {
            if (hasWindowFocus()) audio.resume() else audio.pause()
        }
        immersive()
    }

    override fun onPause() {
        // Set first so the schedulers stop advancing the game or room while the activity is in the
        // background.
        paused = true
        if (::table.isInitialized) table.cancelInteraction()
        if (::audio.isInitialized) audio.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Set first so every queued main post and scheduled task that checks it bails out from
        // here on.
        disposed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
        }
        localRequestPending = false
        // Makes any in-flight connection callback treat its result as unwanted and send a leave
        // request instead of attaching.
        connectionEpoch.incrementAndGet()
        audio.close()
        // The game is closed on worker, after any running tick or request, so it cannot be closed
        // while in use. The task is queued before shutdown, which still runs queued tasks but
        // stops the periodic ones.
        worker.execute {
            game?.close()
            game = null
        }
        worker.shutdown()
        networkWorker.shutdown()
        recoveryWorker.shutdown()
        nativeLogSync.close()
        super.onDestroy()
    }

    @Deprecated("Legacy Android back dispatch; canvas overlay consumes back first")
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Back first cancels a drag, then closes an overlay if one is open. While a table is shown or
     * a connection is pending it becomes an exit request, so submit's confirmation and leave logic
     * applies; otherwise the activity finishes.
     */
    private fun navigateBack() {
        if (disposed) return
        if (::table.isInitialized) {
            table.cancelInteraction()
            if (table.dismissOverlay()) return
            if (table.hasTable() || connectingIntent != null) {
                submit("exit", JSONObject())
                return
            }
        }
        finish()
    }

    private fun finishLocalRequest() {
        localRequestPending = false
        if (!disposed) table.setLocalActionPending(false)
    }

    /**
     * Main-thread entry for every UI request. Sound, difficulty picker and friend dialogs are
     * handled right here. Friend exit and connect requests change session records before anything
     * else. In a friend room every other request goes to networkWorker. Everything else runs on
     * worker against the local game.
     */
    private fun submit(type: String, payload: JSONObject) {
        if (disposed) return
        if (type == "audio_toggle") {
            audio.toggle()
            table.setSoundEnabled(audio.enabled)
            audio.play("click")
            return
        }
        audio.play("click")
        if (type == "new") {
            table.showDifficultyPicker()
            return
        }
        if (type == "friend_create" || type == "friend_join") {
            networkDialog(type)
            return
        }
        // Local copy of the volatile field, so every check below sees the same room.
        val friend = friend
        if (type == "exit" && table.hasTable()) {
            // canExitTable can veto exit entirely; a local table also needs a second exit request
            // carrying confirmed=true from the confirm dialog.
            if (!table.canExitTable()) return
            if (friend == null && !payload.optBoolean("confirmed")) {
                table.showExitConfirm(); return
            }
        }
        if (type == "exit" && friend != null) {
            // The leave request is written to the session store before any local state is dropped;
            // if that write throws, the room stays attached and only an error is shown.
            runCatching {
                friendSessions.requestLeave(
                    FriendSessionStore.key(
                        JSONObject()
                            .put("endpoint", friend.endpoint)
                            .put("id", friend.id)
                            .put("token", friend.token),
                    ),
                )
                // Invalidates any connection still being set up, so its callback will not
                // re-attach a room after the user left.
                connectionEpoch.incrementAndGet()
                connectingIntent = null
                this.friend = null
                // Local game state is reset on worker, because only that thread touches game,
                // lastPublished and revision.
                worker.execute {
                    game?.close()
                    game = null
                    lastPublished = null
                    revision = -1L
                }
                table.setFriendResumeAvailable(friendSessions.canResume())
                table.showLobby()
            }.onFailure { table.showError(it.message ?: "离桌记录保存失败") }
            return
        }
        if (type in listOf("connect_create", "connect_join", "friend_resume")) {
            // Each connect request takes a fresh epoch; a callback from an older request then
            // fails the epoch check.
            val epoch = connectionEpoch.incrementAndGet()
            connectFriend(type, payload, epoch)
            return
        }
        // In a friend room the request goes to the room on networkWorker; a blank presentationId
        // becomes null, meaning no discard preview waits for an answer.
        if (friend != null) {
            networkWorker.execute {
                val id = payload.optString("presentationId", "").ifBlank { null }
                remoteTask(friend, id, SubmitFriendAction(type, this, friend, payload))
            }
            return
        }
        val localRequest = type in listOf(
            "start_local",
            "rematch",
            "resume",
            "ready",
            "action",
            "xiahuo",
        )
        if (localRequest) {
            // A second local request while one is pending is dropped; if it carried a discard
            // preview, that preview is rejected so the view puts the tile back.
            if (localRequestPending) {
                payload.optString("presentationId", "")
                    .takeIf { it.isNotBlank() }
                    ?.let { resolveDiscard(it, false) }
                return
            }
            localRequestPending = true
            table.setLocalActionPending(true)
        }
        // Starting, resuming or leaving local play cancels any pending friend connection. If
        // saving the cancel fails, the request stops here with no local change and the pending
        // flag is released.
        if (type in listOf("start_local", "rematch", "resume", "exit")) {
            runCatching {
                friendSessions.cancelConnections()
            }.onFailure {
                if (localRequest) finishLocalRequest()
                table.showError(it.message ?: "取消连接记录保存失败")
                return
            }
            connectionEpoch.incrementAndGet()
            connectingIntent = null
            table.setFriendResumeAvailable(friendSessions.canResume())
        }
        val id = payload.optString("presentationId", "").ifBlank { null }
        // Runs after any tick already queued on worker. A request arriving after destroy, or while
        // busy, is rejected and releases the local pending flag.
        worker.execute {
            if (disposed || busy) {
                id?.let { resolveDiscard(it, false) }
                if (localRequest) main.post { finishLocalRequest() }
                return@execute
            }
            busy = true
            // Set once the local state changed, so a later failure still republishes and accepts the discard.
            var applied = false
            try {
                // Share only writes and sends the log; applied stays false, so a presentation id,
                // if present, is rejected in finally.
                if (type == "share") {
                    exportEndedRound()
                    return@execute
                }
                // Observation from before the change; its revision is logged as beforeRevision for
                // moves within the same game.
                val before = game?.observe(0)
                when (type) {
                    "start_local", "rematch" -> {
                        val nextMatch: LocalMatch
                        if (type == "start_local") {
                            // rounds defaults to DEFAULT_ROUNDS and must be one of ROUND_CHOICES;
                            // require throws IllegalArgumentException, which reaches error().
                            val rounds = payload.optInt("rounds", LocalMatch.DEFAULT_ROUNDS)
                            require(rounds in LocalMatch.ROUND_CHOICES) { "请选择 1、5、10 或 20 局" }
                            nextMatch = LocalMatch(rounds)
                        } else {
                            // A rematch needs an outcome on the current round and continues the
                            // running match through localMatch.next().
                            require(before?.optJSONObject("outcome") != null) { "请先完成本局" }
                            nextMatch = localMatch.next()
                        }
                        // Difficulty carries over from the current game's AI snapshot, falling
                        // back to "mid" when there is no game or no stored value; a difficulty in
                        // the payload overrides it.
                        val previousDifficulty = game
                            ?.privateSnapshot()
                            ?.let(::JSONObject)
                            ?.optJSONObject("ai")
                            ?.optString("difficulty", "mid")
                            ?: "mid"
                        val nextGame = NativeGame.create(System.currentTimeMillis(), true)
                        try {
                            nextGame.configureAi(payload.optString("difficulty", previousDifficulty))
                            NativeModelStore(this).attach(nextGame)
                            nextGame.ready(0)
                        } catch (failure: Throwable) {
                            nextGame.close()
                            throw failure
                        }
                        game?.close()
                        game = nextGame
                        localMatch = nextMatch
                        // Reset for the new game: nextAt 0 lets the AI act on the next tick, and
                        // lastPublished null keeps publish from animating a claim left over from
                        // the old game.
                        revision = -1
                        log = JSONArray()
                        nextAt = 0
                        lastPublished = null
                    }
                    "ready" -> game?.ready(0)
                    "xiahuo" -> {
                        val active = game ?: throw IllegalArgumentException("当前没有对局")
                        active.chooseXiahuo(0, payload.getJSONArray("group"))
                    }
                    "resume" -> {
                        // A missing or unreadable save throws here, before any state changes, so
                        // the current game survives.
                        val saved = File(filesDir, "native-round.json").readText()
                        val snapshot = JSONObject(saved)
                        // Resuming needs the same rules revision and one of three accepted
                        // policies. The legacy search policy is accepted only when its AI section
                        // has no model hash.
                        require(snapshot.optString("rules_revision") == NativePolicyIdentity.RULES_REVISION) {
                            "规则已更新，旧对局无法继续。请开始新对局，历史日志仍保留。"
                        }
                        val policy = snapshot.optString("policy_revision")
                        val legacyWithoutModel = policy == NativePolicyIdentity.LEGACY_SEARCH_POLICY &&
                            snapshot.getJSONObject("ai").isNull("model_sha")
                        require(
                            policy == NativePolicyIdentity.SEARCH_PROTOCOL ||
                                policy == NativePolicyIdentity.DEVIL_WIN_RATE_POLICY ||
                                legacyWithoutModel
                        ) {
                            "对战逻辑已更新，请开始新对局。历史记录仍保留。"
                        }
                        // The restored engine is closed if model attach or match parsing fails, so
                        // nothing leaks before game is replaced.
                        val restored = NativeGame.restore(saved)
                        val nextMatch = try {
                            NativeModelStore(this).attach(restored)
                            snapshot.optJSONObject("localMatch")?.let(LocalMatch::fromJson) ?: LocalMatch()
                        } catch (failure: Throwable) {
                            restored.close()
                            throw failure
                        }
                        game?.close()
                        game = restored
                        localMatch = nextMatch
                        val actionFile = File(filesDir, "native-actions.json")
                        // The saved action log is restored with the round, so the JSONL export and
                        // the end-of-game upload still cover the whole round.
                        log = if (actionFile.isFile) JSONArray(actionFile.readText()) else JSONArray()
                        revision = -1
                        // Gives the player one second to see the restored table before the AI may
                        // move.
                        nextAt = SystemClock.uptimeMillis() + 1000
                    }
                    "action" -> (game ?: throw IllegalArgumentException("当前没有对局")).apply(0, payload)
                    "exit" -> {
                        game?.close()
                        game = null
                        revision = -1
                        main.post { table.showLobby() }
                    }
                }
                applied = true
                // A new or restored game logs -1 as its before revision, because the captured
                // observation belongs to the replaced game.
                val recordRevision = when (type) {
                    "start_local", "rematch", "resume" -> -1L
                    else -> before?.optLong("revision", -1L) ?: -1L
                }
                record(type, 0, payload, recordRevision)
                publish()
                // About one second of pause after the player's move before the AI tick may act.
                nextAt = SystemClock.uptimeMillis() + 1050
            } catch (failure: Throwable) {
                // The engine already changed, so publishing is retried to keep the view and the
                // save files in step with it before the error shows.
                if (applied) runCatching { publish() }
                error(failure)
            } finally {
                // A discard preview is accepted only if the engine applied the move, even when a
                // later save step failed.
                id?.let { resolveDiscard(it, applied) }
                busy = false
                if (localRequest) main.post { finishLocalRequest() }
            }
        }
    }

    /**
     * Builds a log file and opens a share intent. A friend room exports its own log, named after
     * room id and round number. A local game exports only after the round has an outcome, one JSON
     * object per line, named after its seed.
     */
    fun exportEndedRound(online: FriendRoom? = friend) {
        val name: String
        val text: String
        if (online != null) {
            name = "syranor-${online.id}-round-${online.room.optInt("roundNumber", 1)}.jsonl"
            text = online.exportLog()
        } else {
            val activeGame = game ?: throw IllegalStateException("当前没有对局")
            check(!activeGame.observe(0).isNull("outcome")) { "完整日志在本局结束后开放" }
            name =
                "syranor-native-${JSONObject(activeGame.privateSnapshot()).getJSONObject("opts").getLong("seed")}.jsonl"
            text = (0 until log.length()).joinToString("\n") { log.getJSONObject(it).toString() } + "\n"
        }
        val directory = File(cacheDir, "exports").apply {
            // check throws if the export directory cannot be created, which the submit handler
            // reports as an error.
            if (!isDirectory) check(mkdirs())
        }
        // A random UUID suffix keeps repeated exports of the same round from overwriting each
        // other.
        val exportedName = name.removeSuffix(".jsonl") + "-${UUID.randomUUID()}.jsonl"
        File(directory, exportedName).writeText(text)
        // The file is shared through the app's log content authority, with read permission granted
        // by the flag and the clip data.
        val uri = Uri.parse("content://com.syranor.nativegame.logs/$exportedName")
        main.post {
            if (disposed) return@post
            val intent = Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, uri)
            intent.clipData = ClipData.newUri(contentResolver, exportedName, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The intent first targets one fixed package; if nothing resolves it, the package is
            // cleared and a system chooser is shown instead.
            intent.setPackage("com.tencent.mm")
            try {
                if (intent.resolveActivity(packageManager) != null) startActivity(intent)
                else {
                    intent.setPackage(null)
                    startActivity(Intent.createChooser(intent, "分享对局日志"))
                }
            } catch (e: Exception) {
                table.showError("无法打开分享：${e.message}")
            }
        }
    }

    /**
     * flight is (tile, seat): the table animates that tile from the claim area into the seat's
     * river, with a slide sound.
     */
    private fun present(state: JSONObject, flight: Pair<Int, Int>? = null) {
        if (disposed) return
        audio.state(state)
        table.update(state)
        if (flight != null) {
            audio.play("slide")
            table.flyToRiver(flight.first, flight.second)
        }
    }

    /**
     * Only claims from a draw get a reveal key, which the pacer tracks until that frame is drawn.
     * Other states pass an empty event, which clears the pacer and is ignored by
     * confirmRevealFrame.
     */
    private fun prepareReveal(pacer: PublicRevealPacer, state: JSONObject): String {
        val event = if (state.optString("claimSource") == "draw") {
            state.claimPresentationKey()
        } else ""
        pacer.update(event)
        return event
    }

    private fun confirmRevealFrame(pacer: PublicRevealPacer, event: String) {
        if (event.isEmpty()) return
        // With hardware acceleration on Android 10+ the pacer is told only after the frame holding
        // the reveal is committed; otherwise the next animation frame is used as an estimate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && table.isHardwareAccelerated) {
            table.viewTreeObserver.registerFrameCommitCallback { pacer.rendered(event) }
            table.invalidate()
        } else table.postOnAnimation { pacer.rendered(event) }
    }

    /**
     * Asks for a server address, and a room code when joining, then resubmits as a connect
     * request. The last valid address is kept in private preferences, and an invalid address shows
     * an error instead of connecting.
     */
    private fun networkDialog(type: String) {
        val prefs = getSharedPreferences("native-network", MODE_PRIVATE)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(28, 8, 28, 8)
        }
        val endpoint = EditText(this).apply {
            setSingleLine(true); hint = "https://phz.example"
            setText(prefs.getString("endpoint", "https://phz.example"))
        }
        box.addView(endpoint)
        val code = EditText(this).apply { setSingleLine(true); hint = "房间号，例如 R800" }
        if (type == "friend_join") box.addView(code)
        AlertDialog.Builder(this)
            .setTitle(if (type == "friend_create") "创建好友房" else "加入好友房")
            .setMessage("好友的设备须能访问同一个服务器地址。局域网内填写电脑IP，云端填写已部署地址。")
            .setView(box).setNegativeButton("取消", null)
            .setPositiveButton("入座") { _, _ ->
                try {
                    val cleanEndpoint = FriendRoom.validEndpoint(endpoint.text.toString())
                    prefs.edit().putString("endpoint", cleanEndpoint).apply()
                    val nextType = if (type == "friend_create") "connect_create" else "connect_join"
                    val nextPayload = JSONObject()
                        .put("endpoint", cleanEndpoint)
                        .put("code", code.text.toString())
                    submit(nextType, nextPayload)
                } catch (e: Exception) {
                    table.showError(e.message ?: "地址错误")
                }
            }.show()
    }

    /**
     * Runs on main. A create or join request first records a connection intent; a resume reuses a
     * pending intent, or with none the active credentials. The network part runs on networkWorker;
     * the decision to keep the room is made on main, where the epoch and intent show whether the
     * user still wants it.
     */
    private fun connectFriend(
        type: String,
        payload: JSONObject,
        requestEpoch: Long,
    ) {
        val goal = runCatching {
            when (type) {
                "connect_create" -> friendSessions.prepareConnection(
                    payload.getString("endpoint"),
                    "create",
                )
                "connect_join" -> friendSessions.prepareConnection(
                    payload.getString("endpoint"),
                    "join",
                    payload.getString("code"),
                )
                else -> friendSessions.pendingConnection()
            }
        }.getOrElse {
            table.showError(it.message ?: "连接恢复记录保存失败")
            return
        }
        // Recorded before the network call, so back during connecting is treated as leaving a
        // table.
        connectingIntent = goal?.getString("intent")
        table.setFriendResumeAvailable(friendSessions.canResume())
        networkWorker.execute {
            val intent = goal?.getString("intent")
            // Only one holder may work on an intent at a time; if another holder has it, this
            // request quietly gives up.
            if (intent != null && !friendSessions.acquireConnection(intent)) return@execute
            var connectionCommitted = false
            var credentials: JSONObject? = null
            try {
                val room = if (intent != null) {
                    val stored = friendSessions.beginConnection(intent) ?: return@execute
                    FriendRoom.connect(stored)
                } else {
                    val active = friendSessions.activeCredentials()
                        ?: throw IllegalStateException("没有可恢复的好友房")
                    credentials = active
                    FriendRoom.resume(active)
                }
                // Credentials are registered before the main post, so a room that is later dropped
                // can still be left through its stored key.
                val key = friendSessions.register(room.credentials())
                // From here the main post owns releasing the intent; the outer finally releases it
                // only for attempts that failed before this point.
                connectionCommitted = true
                main.post {
                    try {
                        // Kept when not destroyed and either no newer request came (same epoch) or
                        // this intent is still the pending one. Unwanted resumes are turned into a
                        // leave request instead of being dropped.
                        val stillWanted = !disposed &&
                            (connectionEpoch.get() == requestEpoch || intent != null && connectingIntent == intent)
                        val saved = if (intent != null) {
                            friendSessions.finishConnection(intent, room.credentials(), stillWanted)
                        } else if (stillWanted) {
                            friendSessions.activate(key)
                            true
                        } else {
                            friendSessions.requestLeave(key)
                            false
                        }
                        if (!saved) return@post

                        // The room is attached first; the tasks below check friend === room, so
                        // they do nothing if another room replaced it before they ran.
                        friend = room
                        connectingIntent = null
                        table.setFriendResumeAvailable(true)
                        worker.execute {
                            if (friend === room) {
                                game?.close()
                                game = null
                                lastPublished = null
                            }
                        }
                        // Friend presentation state is reset on networkWorker, the thread that
                        // owns it, before the first view is published.
                        networkWorker.execute {
                            if (friend === room && !disposed) {
                                friendPublished = null
                                heldRiver = null
                                revealUntil = 0
                                pollAt = 0
                                friendNextAt = 0
                                publishFriend(room)
                            }
                        }
                    } catch (failure: Throwable) {
                        // If attaching fails after registration, the room is sent to the leave
                        // records so it is not left open on the server.
                        runCatching { friendSessions.requestLeave(key) }
                        if (!disposed && connectionEpoch.get() == requestEpoch) {
                            table.showError(failure.message ?: "房间凭证保存失败")
                        }
                    } finally {
                        intent?.let(friendSessions::releaseConnection)
                    }
                }
            } catch (failure: Throwable) {
                // A 4xx reply to a create or join means the intent cannot succeed, so its record
                // is dropped; resume credentials judged invalid are forgotten instead.
                if (failure is RoomHttpError && failure.status in 400..499 && intent != null) {
                    runCatching { friendSessions.forgetConnection(intent) }
                }
                val failedCredentials = credentials
                if (FriendSessionStore.invalid(failure) && failedCredentials != null) {
                    runCatching { friendSessions.forget(FriendSessionStore.key(failedCredentials)) }
                }
                main.post {
                    // The error is shown only to the request that is still current.
                    if (disposed || connectionEpoch.get() != requestEpoch) return@post
                    table.setFriendResumeAvailable(friendSessions.canResume())
                    table.showError(failure.message ?: "连接失败")
                }
            } finally {
                if (!connectionCommitted && intent != null) friendSessions.releaseConnection(intent)
            }
        }
    }

    /**
     * Runs one friend operation under the store's per-room lock. Invalid sessions detach the room;
     * other failures are persisted, republished and retried after a 2 s back-off. In every case
     * the room is saved again and any discard preview gets a definite answer.
     */
    private fun remoteTask(online: FriendRoom, presentationId: String? = null, operation: () -> Unit) {
        if (disposed || friend !== online) return
        val key = FriendSessionStore.key(online.credentials())
        // If the lock cannot be taken, the operation is skipped and its discard preview rejected,
        // so the table does not wait forever.
        if (!friendSessions.acquire(key)) {
            main.post {
                if (!disposed && friend === online) {
                    presentationId?.let { table.resolveDiscard(it, false) }
                    table.showError("房间同步记录暂不可用，请返回大厅")
                }
            }
            return
        }
        try {
            operation()
        } catch (error: Throwable) {
            if (FriendSessionStore.invalid(error)) {
                runCatching { friendSessions.forget(key) }
                if (friend === online) {
                    friend = null
                    // The new epoch lets the lobby post check that no newer connection attached a
                    // room in the meantime.
                    val errorEpoch = connectionEpoch.incrementAndGet()
                    main.post {
                        if (
                            !disposed &&
                            friend == null &&
                            connectionEpoch.get() == errorEpoch
                        ) {
                            table.setFriendResumeAvailable(friendSessions.canResume())
                            table.showLobby()
                            table.showError("好友房已失效，请重新创建或加入")
                        }
                    }
                }
            } else {
                runCatching { persistFriend(online) }
                runCatching { publishFriend(online) }
                friendNextAt = SystemClock.uptimeMillis() + 2000
                main.post {
                    if (!disposed && friend === online) {
                        table.showError(error.message ?: "网络同步失败")
                    }
                }
            }
        } finally {
            runCatching { persistFriend(online) }
            // Checked before finishFriendPresentation consumes a result: an id the room never
            // tracked will get no result, so it is rejected here.
            val presentationIssued = presentationId == null || online.tracksPresentation(presentationId)
            finishFriendPresentation(online)
            if (presentationId != null && !presentationIssued) {
                main.post { if (!disposed && friend === online) table.resolveDiscard(presentationId, false) }
            }
            friendSessions.release(key)
        }
    }

    /**
     * save returns false when the session record is gone, for example after a leave or forget;
     * that is raised so callers stop using the room.
     */
    fun persistFriend(online: FriendRoom) {
        val key = FriendSessionStore.key(online.credentials())
        if (!friendSessions.save(key, online.credentials())) {
            throw IllegalStateException("房间恢复记录不存在")
        }
    }

    private fun resolveDiscard(presentationId: String, accepted: Boolean) {
        main.post { if (!disposed) table.resolveDiscard(presentationId, accepted) }
    }

    private fun finishFriendPresentation(online: FriendRoom) {
        // Null when the room has no answer yet for a discard preview; the answer is then persisted
        // with the room.
        val result = online.consumePresentationResult() ?: return
        main.post {
            if (!disposed && friend === online) {
                table.resolveDiscard(result.id, result.accepted)
            }
        }
        runCatching { persistFriend(online) }
    }

    /**
     * Turns the room into a table view, marking unsent actions with syncPending, and chooses one
     * of three presentations. A claim that has settled into its seat's river is animated and
     * published at once. A draw absorbed by the server is replayed as a draw claim over the
     * previous view. A draw-pass discard is held on screen as a transient claim for REVEAL_MS.
     */
    fun publishFriend(online: FriendRoom) {
        if (friend !== online || disposed) return
        var next = RoomViewAdapter.view(online.room).put("syncPending", online.hasPending)
        val previous = friendPublished
        val absorbedDraw = next.optJSONObject("absorbedDraw")

        // Example: previous draw claim tile 7 by seat 1 with 3 discards; the next view has no
        // claim and 4 discards ending in 7, so tile 7 flies into seat 1's river. A non-draw claim
        // needs an unchanged discard count instead.
        if (previous != null && !previous.isNull("claimTile")) {
            val tile = previous.getInt("claimTile")
            val seat = previous.optInt("claimBy", -1)
            if (seat in 0..1 && next.isNull("claimTile")) {
                val before = previous.getJSONArray("players").getJSONObject(seat).getJSONArray("discards")
                val current = next.getJSONArray("players").getJSONObject(seat).getJSONArray("discards")
                val sameClaim = if (previous.optString("claimSource") == "draw") {
                    current.length() > before.length()
                } else {
                    current.length() == before.length()
                }
                if (
                    sameClaim &&
                    current.length() > 0 &&
                    current.getInt(current.length() - 1) == tile
                ) {
                    friendReveal.update("")
                    main.post { if (friend === online) present(next, Pair(tile, seat)) }
                    friendPublished = next
                    return
                }
            }
        }
        // Only on the same layout and for an absorbed draw newer than the previous view's event
        // cursor. The previous view is copied and shows the draw slot as a claim with no actions
        // until tickFriend releases it.
        if (
            previous != null &&
            absorbedDraw != null &&
            previous.optBoolean("started") &&
            previous.optString("layoutKey") == next.optString("layoutKey") &&
            absorbedDraw.getLong("id") > previous.optLong("eventCursor", -1L)
        ) {
            val seat = absorbedDraw.getInt("seat")
            next = JSONObject(previous.toString())
                .put("claimTile", absorbedDraw.getInt("slot"))
                .put("claimBy", seat)
                .put("claimSource", "draw")
                .put("claimEventId", absorbedDraw.getLong("id"))
                .put("activeSeat", seat)
                .put("actions", JSONArray())
                .put("downFire", JSONObject.NULL)
                .put("choosingDownFire", JSONObject.NULL)
                .put("replayingAbsorbedDraw", true)
        } else if (previous != null && next.isNull("claimTile") && next.isNull("outcome")) {
            val events = online.room.getJSONArray("events")
            val latest = if (events.length() > 0) events.getJSONObject(events.length() - 1) else null
            if (latest?.optString("source") == "draw-pass" && latest.optString("ev") == "discard") {
                // Room seats are mapped to view seats: the local player's seat becomes 0 and the
                // other seat 1.
                val seat = if (latest.getInt("seat") == online.seat) 0 else 1
                val before = previous.getJSONArray("players").getJSONObject(seat).getJSONArray("discards")
                val current = next.getJSONArray("players").getJSONObject(seat).getJSONArray("discards")
                if (current.length() > before.length()) {
                    val tile = current.getInt(current.length() - 1)
                    next.put("claimTile", tile).put("claimBy", seat).put("claimSource", "draw")
                        .put("transientDraw", true)
                    next.put("claimEventId", latest.opt("seq") ?: JSONObject.NULL)
                    next.put("actions", JSONArray())
                    // The tile stays shown as a claim, and tickFriend flies it into the river
                    // after revealUntil.
                    heldRiver = Pair(tile, seat)
                    revealUntil = SystemClock.uptimeMillis() + REVEAL_MS
                }
            }
        }
        val event = prepareReveal(friendReveal, next)
        friendPublished = next
        main.post {
            if (friend === online) {
                present(next)
                confirmRevealFrame(friendReveal, event)
            }
        }
    }

    /**
     * Advances the friend room on networkWorker. While a reveal is pending or held it does
     * nothing. Normally it resends pending actions, polls, and draws automatically when the room
     * allows it. After a held draw or an absorbed-draw replay, it publishes the real room view and
     * flies the held tile.
     */
    fun tickFriend(online: FriendRoom) {
        if (friend !== online) return
        if (friendReveal.blocked()) return

        val now = SystemClock.uptimeMillis()
        if (now < revealUntil) return
        if (heldRiver == null && friendPublished?.optBoolean("replayingAbsorbedDraw") != true) {
            if (now < pollAt) return
            pollAt = now + 450
            // Pending actions are resent before any new poll or draw; the room is saved before and
            // after so a crash keeps the retry state.
            if (online.hasPending) {
                persistFriend(online)
                online.retry()
                persistFriend(online)
                publishFriend(online)
                return
            }
            if (online.poll()) publishFriend(online)
            // Polling may have just set up a held draw reveal; the automatic draw waits for it.
            if (now < revealUntil) return
            val waiting = online.room.optJSONObject("waiting")
            if (waiting?.optBoolean("canDraw") == true && online.room.isNull("over")) {
                online.action(JSONObject().put("type", "draw")) { persistFriend(online) }
                persistFriend(online)
                publishFriend(online)
                // The automatic draw sets a 600 ms pause before the next network tick.
                friendNextAt = now + 600
            }
            return
        }

        // Rebuilt straight from the room, which ends the transient or replayed claim; the held
        // tile, if any, is flown into the river.
        friendReveal.update("")
        val flight = heldRiver
        heldRiver = null
        val next = RoomViewAdapter.view(online.room).put("syncPending", online.hasPending)
        friendPublished = next
        val event = prepareReveal(friendReveal, next)
        main.post {
            if (friend === online) {
                present(next, flight)
                confirmRevealFrame(friendReveal, event)
            }
        }
        friendNextAt = now + 400
    }

    /**
     * Publishes the local game on worker. It records a finished outcome into localMatch, adds
     * match totals and the layout key, detects a settled claim to animate, posts the view, then
     * writes the save files. Throws if the main save cannot be renamed into place.
     */
    private fun publish() {
        val local = game ?: return
        val observation = local.observe(0)
        observation.optJSONObject("outcome")?.let { localMatch = localMatch.record(it) }
        // Totals are from seat 0's side, with seat 1 the negation: scores summing to 2 give [2,
        // -2].
        val total = localMatch.scores.sum()
        observation
            .put("localMatch", localMatch.toJson())
            .put("matchTotals", JSONArray(listOf(total, -total)))
        val snapshot = JSONObject(local.privateSnapshot())
            .put("localMatch", localMatch.toJson())
        val text = snapshot.toString()
        val layoutKey = snapshot.getJSONObject("opts").getLong("seed").toString()
        observation.put("layoutKey", layoutKey)
        var nativeFlight: Pair<Int, Int>? = null
        // Same settle rule as the friend view: a draw claim must have grown the claimer's
        // discards, any other claim must leave the count unchanged, and the last discard must be
        // the claimed tile.
        lastPublished?.let { previous ->
            if (previous.optBoolean("started") && observation.optBoolean("started") &&
                !previous.isNull("claimTile")
            ) {
                val tile = previous.getInt("claimTile")
                val seat = previous.optInt("claimBy", 0)
                if (
                    seat in 0..1 &&
                    (
                        observation.isNull("claimTile") ||
                            observation.optInt("claimTile") != tile ||
                            observation.optInt("claimBy") != seat
                        )
                ) {
                    val before = previous.getJSONArray("players")
                        .getJSONObject(seat).getJSONArray("discards")
                    val after = observation.getJSONArray("players")
                        .getJSONObject(seat).getJSONArray("discards")
                    val settled = if (previous.optString("claimSource") == "draw") {
                        after.length() > before.length()
                    } else {
                        after.length() == before.length()
                    }
                    if (
                        settled &&
                        after.length() > 0 &&
                        after.getInt(after.length() - 1) == tile
                    ) {
                        nativeFlight = Pair(tile, seat)
                    }
                }
            }
        }
        lastPublished = observation
        revision = observation.getLong("revision")
        val event = prepareReveal(localReveal, observation)
        main.post {
            // Shown only while no friend room is attached and this game is still current, so a
            // stale publish cannot overwrite another table.
            if (friend == null && game === local) {
                present(observation, nativeFlight)
                confirmRevealFrame(localReveal, event)
            }
        }
        val round = File(filesDir, "native-round.json")
        val temporary = File(filesDir, "native-round.tmp")
        // The snapshot goes to a temporary file first and is renamed over the save, so a failed
        // write does not replace the last good save with a partial one.
        temporary.writeText(text)
        if (!temporary.renameTo(round)) throw IllegalStateException("存档写入失败")
        File(filesDir, "native-actions.json").writeText(log.toString())
        // Copies keyed by seed keep every round's save and log alongside the current one.
        File(filesDir, "native-round-$layoutKey.json").writeText(text)
        File(filesDir, "native-actions-$layoutKey.json").writeText(log.toString())
        main.post { if (!disposed) table.setResumeAvailable(true) }
    }

    /**
     * Advances the AI on worker once nextAt has passed, with no friend room, busy task or pending
     * reveal. The AI moves whenever it has actions or a pending choice; if the player has choices,
     * the tick waits. Otherwise the engine steps through draw and claim phases with set delays. A
     * failure backs off 2 s and shows the error.
     */
    private fun tick() {
        if (busy || localReveal.blocked() || SystemClock.uptimeMillis() < nextAt || friend != null) return
        val local = game ?: return
        runCatching {
            val playerView = local.observe(0)
            // This return leaves tick itself, because runCatching takes an inline lambda.
            if (!playerView.optBoolean("started") || !playerView.isNull("outcome")) return
            val aiView = local.observe(1)
            val down = aiView.optJSONObject("downFire") != null
            val opponentActions = aiView.getJSONArray("actions")
            val ownActions = playerView.getJSONArray("actions")
            if (down || opponentActions.length() > 0) {
                // A draw claim whose reveal is still unconfirmed holds the AI for that check, with
                // 3000 passed to blocked.
                if (
                    !down &&
                    playerView.optString("phase") == "claim" &&
                    !playerView.isNull("claimTile") &&
                    playerView.optString("claimSource") == "draw" &&
                    localReveal.blocked(3000)
                ) {
                    return
                }
                val recommendation = local.recommendAi(1)
                val action = recommendation.getJSONObject("action")
                if (action.getString("type") == "xiahuo") {
                    local.chooseXiahuo(1, action.getJSONArray("group"))
                } else {
                    local.apply(1, action)
                }
                // The AI's diagnostics are logged with its move but not sent to the engine.
                val recordedAction = JSONObject(action.toString())
                    .put("aiDiagnostics", recommendation.getJSONObject("diagnostics"))
                record("action", 1, recordedAction, playerView.optLong("revision", -1))
                publish()
                nextAt = SystemClock.uptimeMillis() + 850
            } else if (ownActions.length() > 0 || playerView.optJSONObject("downFire") != null) {
                return
            } else {
                val phase = playerView.getString("phase")
                if (phase == "draw" || phase == "claim") {
                    val step = local.step(0)
                    val seat = playerView.getInt("turn")
                    record("step", seat, JSONObject().put("event", step), playerView.getLong("revision"))
                    publish()
                    // The longer pause after a draw leaves the drawn tile visible; after a claim
                    // phase the game resumes sooner.
                    nextAt = SystemClock.uptimeMillis() +
                        (if (phase == "draw") 1360 else 400)
                }
            }
        }.onFailure { nextAt = SystemClock.uptimeMillis() + 2000; error(it) }
    }

    private fun error(error: Throwable) {
        main.post { if (!disposed) table.showError(error.message ?: error.javaClass.simpleName) }
    }

    /**
     * Appends one move to the local log, adding the metadata entry first when the log is empty.
     * seq equals the entry's index, so seq 0 is always the metadata. Once the snapshot shows the
     * game over, the whole log is queued for upload as one JSON array text with a trailing
     * newline.
     */
    private fun record(type: String, seat: Int, payload: JSONObject, before: Long) {
        val local = game ?: return
        val snapshot = JSONObject(local.privateSnapshot())
        if (log.length() == 0) {
            log.put(JSONObject().put("seq", 0).put("type", "metadata").put("schema", 1)
                .put("engine", "paishu_mobile").put("policy", snapshot.optJSONObject("ai"))
                .put("privacyRevision", NativePolicyIdentity.PRIVACY_REVISION)
                .put(
                    "searchProtocol",
                    snapshot.getString("policy_revision"),
                )
                .put("rulesRevision", NativePolicyIdentity.RULES_REVISION)
                .put("options", snapshot.getJSONObject("opts")))
        }
        log.put(JSONObject().put("seq", log.length()).put("time", System.currentTimeMillis())
            .put("seat", seat).put("type", type).put("payload", payload)
            .put("beforeRevision", before).put("afterRevision", snapshot.getLong("revision"))
            .put("privateState", snapshot))
        if (!snapshot.getJSONObject("game").isNull("over")) nativeLogSync.enqueue(log.toString() + "\n")
    }

}
