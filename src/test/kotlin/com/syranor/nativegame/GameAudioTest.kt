/*
 * Tests GameAudio with a recording output and a manual clock. Sounds, stops and focus calls end up
 * in lists, and time moves only when a test advances it. The audio helper builds the player,
 * reports every load as finished and resumes it. The tests then check audio focus, the cap on
 * streams, their timed expiry, and the choice between a voice and a clip when melds appear.
 */
package com.syranor.nativegame

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameAudioTest {
    private class FakeOutput(private val present: Set<String>) : GameAudioOutput {
        val names = mutableMapOf<Int, String>()
        val played = mutableListOf<String>()
        val stopped = mutableListOf<Int>()
        var focusListener: ((Int) -> Unit)? = null
        var grant = true
        var focusRequests = 0
        var abandons = 0
        private var listener: ((Int, Int) -> Unit)? = null
        private var nextStream = 100

        override fun load(name: String): GameAudioClip {
            // A name not in present loads as an empty clip with id 0 and length 0.
            if (name !in present) return GameAudioClip(0, 0)
            // Ids start at 1 and follow load order; every loaded clip reports 500 ms.
            val id = names.size + 1
            names[id] = name
            return GameAudioClip(id, 500)
        }
        /**
         * Reports each loaded id as finished with status 0.
         */
        fun finishLoads() = names.keys.forEach { listener?.invoke(it, 0) }
        override fun onLoaded(listener: ((Int, Int) -> Unit)?) { this.listener = listener }
        /**
         * Stream ids count up from 100, one per play.
         */
        override fun play(id: Int): Int { played += names.getValue(id); return nextStream++ }
        override fun stop(stream: Int) { stopped += stream }
        override fun requestFocus(listener: (Int) -> Unit): Boolean { focusRequests++; focusListener = listener; return grant }
        override fun abandonFocus() { abandons++ }
        override fun release() {}
    }

    private class FakeClock : GameAudioClock {
        var time = 1000L
        val tasks = mutableListOf<Pair<Long, Runnable>>()
        override fun now() = time
        /**
         * Tasks are stored with their due time, and nothing runs before advance.
         */
        override fun post(task: Runnable, delayMs: Long) { tasks += (time + delayMs) to task }
        override fun cancel(task: Runnable) { tasks.removeAll { it.second === task } }
        fun advance(ms: Long) {
            time += ms
            while (true) {
                // Each pass runs the earliest due task, so a task posted during a run still runs
                // if it falls due within the new time.
                val due = tasks.filter { it.first <= time }.minByOrNull { it.first } ?: return
                tasks.remove(due)
                due.second.run()
            }
        }
    }

    private fun audio(present: Set<String> = GameAudio.CLIP_NAMES.toSet()): Triple<GameAudio, FakeOutput, FakeClock> {
        val output = FakeOutput(present)
        val clock = FakeClock()
        val audio = GameAudio(RuntimeEnvironment.getApplication(), output, clock)
        output.finishLoads()
        audio.resume()
        return Triple(audio, output, clock)
    }

    @Test
    fun focusIsTakenForPlayAndItsLossSilencesUntilRegained() {
        val (audio, output, _) = audio()
        // With focus refused, play makes no sound.
        output.grant = false
        audio.play("click")
        assertEquals(emptyList<String>(), output.played)
        output.grant = true
        audio.play("click")
        assertEquals(listOf("click"), output.played)
        output.focusListener!!(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss stops the stream that is playing, id 100.
        assertEquals(listOf(100), output.stopped)
        audio.play("draw")
        // While focus is lost, play is ignored.
        assertEquals(listOf("click"), output.played)
        output.focusListener!!(AudioManager.AUDIOFOCUS_GAIN)
        audio.play("draw")
        assertEquals(listOf("click", "draw"), output.played)
    }

    @Test
    fun atMostFourStreamsAndEachExpiresAfterItsClip() {
        val (audio, output, clock) = audio()
        repeat(5) { audio.play("click") }
        // The fifth stream stops the oldest.
        assertEquals(listOf(100), output.stopped)
        val abandonsBefore = output.abandons
        // Each stream expires 580 ms after it starts, 80 ms past the 500 ms clip length, so 579 ms
        // stops nothing.
        clock.advance(579)
        assertEquals(listOf(100), output.stopped)
        clock.advance(1)
        // Stream 100 is not stopped a second time on expiry; the list only grows by 101 to 104.
        assertEquals(listOf(100, 101, 102, 103, 104), output.stopped)
        // Nothing sounds any more, so focus is given back.
        assertEquals(abandonsBefore + 1, output.abandons)
    }

    /**
     * Player 0 gets one meld for each kind given; player 1 has none.
     */
    private fun state(melds: List<String>) = JSONObject().put("started", true).put("layoutKey", "1")
        .put("outcome", JSONObject.NULL).put("claimTile", JSONObject.NULL)
        .put("players", JSONArray().put(JSONObject().put("melds", JSONArray(melds.map { JSONObject().put("kind", it) })))
            .put(JSONObject().put("melds", JSONArray())))

    @Test
    fun aMissingVoiceFallsBackToTheClip() {
        val (audio, output, _) = audio(GameAudio.CLIP_NAMES.toSet() + "voice-peng")
        audio.state(state(emptyList()))
        // Passing the same state twice adds no sound.
        audio.state(state(emptyList()))
        audio.state(state(listOf("peng")))
        audio.state(state(listOf("peng", "chousiao")))
        // The new peng meld plays voice-peng, which is present; the chousiao meld gets the xiao
        // clip instead of a voice.
        assertEquals(listOf("voice-peng", "xiao"), output.played)
    }
}
