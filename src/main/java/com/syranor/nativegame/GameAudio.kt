/*
 * Turns successive game-state JSON snapshots into short sound effects and voice lines, through an
 * injected output and clock. The constructor loads every named clip and records which ids report
 * load status 0; play starts only loaded clips while in foreground, enabled and not interrupted,
 * asking for audio focus first if it is not held. Each started stream gets an expiry time, and one
 * posted expiry task stops finished streams and releases focus once none remain. state compares
 * each snapshot with a copy of the previous one to choose cues. Pause, toggle and focus changes
 * reset the baseline, resume must run before anything plays, and close is final.
 */
package com.syranor.nativegame

import android.content.Context
import android.media.AudioManager
import org.json.JSONObject

class GameAudio(
  private val context: Context,
  private val output: GameAudioOutput = AndroidGameAudioOutput(context),
  private val clock: GameAudioClock = AndroidGameAudioClock(),
) {
  /**
   * Maps a clip name to its clip; loaded holds the ids whose load reported status 0.
   */
  private val ids = mutableMapOf<String, GameAudioClip>()
  private val loaded = mutableSetOf<Int>()
  /**
   * Stream id to the clock time at which it counts as finished; mutableMapOf keeps insertion
   * order, so the first key is the oldest stream.
   */
  private val streams = mutableMapOf<Int, Long>()
  private var previous: JSONObject? = null
  private var alternateTileVoice = false
  private var foreground = false
  var enabled = context.getSharedPreferences("native-audio", Context.MODE_PRIVATE).getBoolean("enabled", true)
    private set
  private var focusGranted = false
  private var interrupted = false
  private var focusOutstanding = false
  /**
   * Bumped on every request and every abandon, so a listener from an earlier request fails the
   * check in focusChanged.
   */
  private var focusGeneration = 0L
  /**
   * While true, the next eligible state call only records its snapshot and plays nothing.
   */
  private var baselinePending = true
  private var pendingVoice: Runnable? = null
  private var closed = false
  /**
   * A single instance, so clock.cancel can drop the earlier post before a new one.
   */
  private val expiry = Runnable { finishExpired() }

  init {
    output.onLoaded { id, status -> if (!closed && status == 0) loaded += id }
    (CLIP_NAMES + VOICE_NAMES).forEach { ids[it] = output.load(it) }
  }

  /**
   * The flag is persisted; disabling stops all streams and drops focus, while enabling clears an
   * earlier focus interruption.
   */
  fun toggle() {
    if (closed) return
    enabled = !enabled
    context.getSharedPreferences("native-audio", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply()
    baselinePending = true
    if (!enabled) { stopEffects(); abandonFocus() } else interrupted = false
  }

  fun play(name: String) {
    val clip = ids[name] ?: return
    if (closed || !foreground || !enabled || interrupted || clip.id !in loaded) return
    if (!focusGranted) {
      // Each focus request gets a new generation so stale callbacks are ignored.
      val generation = focusGeneration + 1
      focusGeneration = generation
      focusOutstanding = true
      val requested = runCatching { output.requestFocus { focusChanged(generation, it) } }.getOrDefault(false)
      // The listener may fire during requestFocus; a loss sets interrupted and a gain abandons
      // focus and bumps the generation, so either discards the grant. A request that throws counts
      // as refused.
      focusGranted = requested && generation == focusGeneration && focusOutstanding && !interrupted
      if (!focusGranted) {
        abandonFocus()
        return
      }
    }
    val stream = runCatching { output.play(clip.id) }.getOrDefault(0)
    if (stream == 0) {
      // Focus is released only when no other stream still needs it.
      if (streams.isEmpty()) abandonFocus()
      return
    }
    // At most four streams; the oldest one is stopped to make room.
    if (streams.size >= 4) streams.keys.first().let { oldest ->
      runCatching { output.stop(oldest) }
      streams.remove(oldest)
    }
    // Adds an 80 ms margin: a 420 ms clip started at 10000 expires at 10500.
    streams[stream] = clock.now() + clip.durationMs + 80
    scheduleExpiry()
  }

  private fun focusChanged(generation: Long, change: Int) {
    // Ignores callbacks from superseded requests and after focus was abandoned.
    if (closed || generation != focusGeneration || !focusOutstanding) return
    when {
      change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS -> {
        interrupted = true
        baselinePending = true
        focusGranted = false
        stopEffects()
        // Transient losses keep the request outstanding; only a full loss abandons it.
        if (change == AudioManager.AUDIOFOCUS_LOSS) abandonFocus()
      }
      // Gain lifts the interruption but drops the request, so the next play asks again.
      change == AudioManager.AUDIOFOCUS_GAIN -> {
        interrupted = false
        baselinePending = true
        abandonFocus()
      }
    }
  }

  /**
   * Keeps one post aimed at the earliest expiry; a time already past gives delay 0.
   */
  private fun scheduleExpiry() {
    clock.cancel(expiry)
    streams.values.minOrNull()?.let { clock.post(expiry, (it - clock.now()).coerceAtLeast(0)) }
  }

  private fun finishExpired() {
    if (closed) return
    // Iterates a filtered copy, so removing from streams inside the loop does not disturb the
    // iteration.
    for (stream in streams.filterValues { it <= clock.now() }.keys) {
      runCatching { output.stop(stream) }
      streams.remove(stream)
    }
    if (streams.isEmpty()) abandonFocus() else scheduleExpiry()
  }

  /**
   * Leaves focus alone; callers abandon it separately where needed.
   */
  private fun stopEffects() {
    clock.cancel(expiry)
    pendingVoice?.let(clock::cancel)
    pendingVoice = null
    for (stream in streams.keys) runCatching { output.stop(stream) }
    streams.clear()
  }

  private fun abandonFocus() {
    focusGeneration += 1
    if (focusOutstanding) runCatching(output::abandonFocus)
    focusOutstanding = false
    focusGranted = false
  }

  fun state(state: JSONObject) {
    val before = previous
    // The string round trip makes a deep copy, so later changes to the caller's object cannot
    // alter the baseline.
    previous = JSONObject(state.toString())
    // Even while silent, the snapshot is recorded and the next one becomes a baseline.
    if (closed || !foreground || !enabled || interrupted) {
      baselinePending = true
      return
    }
    // The first state after a reset only becomes the baseline for later comparisons.
    if (baselinePending) {
      baselinePending = false
      return
    }
    if (!state.optBoolean("started")) return
    // A newly started game or a changed layoutKey plays the draw sound and nothing else.
    if (before == null || !before.optBoolean("started") || state.optString("layoutKey") != before.optString("layoutKey")) {
      play("draw")
      return
    }
    val kingDraws = state.optJSONArray("kingDraws")
    val previousKingDraws = before.optJSONArray("kingDraws")
    for (player in 0..1) {
      // Null entries are skipped; a changed count for player 0 or 1 speaks the king voice, falling
      // back to draw.
      val next = kingDraws?.takeUnless { it.isNull(player) }?.optLong(player)
      if (next != null && next != previousKingDraws?.optLong(player)) {
        say("king", "draw")
        return
      }
    }
    var tileVoiceMs = 0L
    val lastPlayed = state.optJSONObject("lastPlayed")
    val lastSlot = lastPlayed?.optInt("slot", -1) ?: -1
    if (lastSlot in 0..19 && lastPlayed?.optLong("id", -1L) != before.optJSONObject("lastPlayed")?.optLong("id", -1L)) {
      val alternate = "tile-$lastSlot-alt"
      // Every other new tile uses the alt voice when it is loaded; the flag flips either way, so
      // slot 7 alternates tile-7 and tile-7-alt.
      val name = if (alternateTileVoice && ids["voice-$alternate"]?.id in loaded) alternate else "tile-$lastSlot"
      alternateTileVoice = !alternateTileVoice
      // The returned length delays later announcements so they follow the tile voice.
      tileVoiceMs = say(name, "slide")
    }
    if (!state.isNull("outcome") && before.isNull("outcome")) {
      val outcome = state.optJSONObject("outcome")
      if (outcome?.optString("kind") == "hu") announce("hu", if (outcome.optInt("winner", -1) == 0) "win" else "lose", tileVoiceMs)
      else play("round-end")
      return
    }
    val players = state.getJSONArray("players")
    val beforePlayers = before.getJSONArray("players")
    for (player in 0 until 2) {
      val melds = players.getJSONObject(player).getJSONArray("melds")
      val oldMelds = beforePlayers.getJSONObject(player).getJSONArray("melds")
      // Counts meld kinds on each side and takes the first kind, other than kan, that grew: before
      // {peng:1}, after {peng:1, chi:1} gives chi.
      val previousCounts = List(oldMelds.length()) { oldMelds.getJSONObject(it).getString("kind") }.groupingBy { it }.eachCount()
      val added = List(melds.length()) { melds.getJSONObject(it).getString("kind") }.groupingBy { it }.eachCount()
        .entries.firstOrNull { (kind, count) -> kind != "kan" && count > (previousCounts[kind] ?: 0) }?.key
      if (added != null) {
        // chousiao falls back to the xiao clip, a known clip name to itself, anything else to
        // meld.
        val fallback = if (added == "chousiao") "xiao" else added.takeIf { it in CLIP_NAMES } ?: "meld"
        announce(added, fallback, tileVoiceMs)
        return
      }
    }
    if (state.optString("claimSource") == "draw" && !state.isNull("claimTile") && claimPresentationKey(state) != claimPresentationKey(before)) {
      play("draw")
    }
  }

  /**
   * With no delay the voice starts at once; otherwise it is posted and can still be cancelled by a
   * later say or stopEffects.
   */
  private fun announce(name: String, fallback: String, delayMs: Long) {
    if (delayMs == 0L) {
      say(name, fallback)
      return
    }
    val task = Runnable { pendingVoice = null; say(name, fallback) }
    pendingVoice = task
    clock.post(task, delayMs)
  }

  /**
   * Cancels any pending voice, then prefers the loaded voice clip over the fallback; the returned
   * length is that of the chosen clip even if play refused it.
   */
  private fun say(name: String, fallback: String): Long {
    pendingVoice?.let(clock::cancel)
    pendingVoice = null
    val selected = "voice-$name".takeIf { it in ids && ids[it]?.id in loaded } ?: fallback
    play(selected)
    return ids[selected]?.durationMs ?: 0
  }

  fun pause() {
    if (closed) return
    foreground = false
    baselinePending = true
    stopEffects()
    abandonFocus()
  }

  fun resume() {
    // Repeat calls while already in foreground change nothing.
    if (closed || foreground) return
    foreground = true
    interrupted = false
    baselinePending = true
  }

  fun close() {
    if (closed) return
    // pause runs before closed is set, because pause returns early once closed.
    pause()
    closed = true
    previous = null
    loaded.clear()
    runCatching { output.onLoaded(null) }
    runCatching(output::release)
  }

  companion object {
    val CLIP_NAMES = listOf("click", "draw", "slide", "meld", "chi", "peng", "xiao", "pao", "qing", "win", "lose", "round-end", "countdown")
    /**
     * Eight named voices plus a plain and an alt voice for each of 20 tile slots.
     */
    val VOICE_NAMES = listOf("chi", "peng", "xiao", "chousiao", "pao", "qing", "hu", "king").map { "voice-$it" } +
      List(20) { slot -> listOf("voice-tile-$slot", "voice-tile-$slot-alt") }.flatten()
  }
}
