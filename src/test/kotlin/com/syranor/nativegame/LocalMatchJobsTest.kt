package com.syranor.nativegame

import com.syranor.nativegame.device.Device
import com.syranor.nativegame.stub.PlainGame
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local jobs, driven through GameActivity on the device stand-in with the plain rules library. */
@RunWith(RobolectricTestRunner::class)
class LocalMatchJobsTest {
    private val device = Device().start()
    private val table get() = device.screen as GameTableView
    private val files get() = device.activity.filesDir

    @After
    fun close() = device.close()

    private fun saved() = JSONObject(File(files, "native-round.json").readText())
    private fun game() = saved().getJSONObject("game")
    private fun melds(seat: Int) = game().getJSONArray("melds").getJSONArray(seat).let { m -> List(m.length()) { m.getJSONObject(it).getString("kind") } }

    /** A dealt game whose hands, wall and phase are set by the test, saved as the round to resume. */
    private fun resumeRound(
        own: Map<Int, Int>,
        other: Map<Int, Int>,
        match: LocalMatch = LocalMatch(),
        setup: PlainGame.() -> Unit = {},
    ) {
        val game = PlainGame(7, true).apply {
            setReady(0, true)
            for (seat in 0..1) { hands[seat].fill(0); melds[seat].clear() }
            own.forEach { (slot, n) -> hands[0][slot] = n }
            other.forEach { (slot, n) -> hands[1][slot] = n }
            wall = MutableList(30) { 3 + it % 5 }
            setup()
        }
        File(files, "native-round.json").writeText(game.snapshot().put("localMatch", match.toJson()).toString())
        device.restart()
        // Resume is the second of four lobby buttons.
        device.tap(319f, 195f)
        assertTrue(device.until(3000) { table.hasTable() })
    }

    /** The other seat has just discarded tile and this player may claim it. */
    private fun PlainGame.discardedByOther(tile: Int) {
        phase = "claim"; claimTile = tile; claimSource = "discard"; claimBy = 1; claimEventId = 5
        responders += 0
        discards[1] += tile
    }

    private fun winRound(match: LocalMatch = LocalMatch()) {
        // A big qing is worth 12 huxi; the hand makes 1-2-3 with the discarded 3.
        resumeRound(mapOf(0 to 1, 1 to 1), mapOf(5 to 4), match) {
            melds[0] += com.syranor.nativegame.stub.Meld("qing", MutableList(4) { 15 }, 12, startKan = true)
            discardedByOther(2)
        }
        // Buttons hu, chi and pass; hu is on top.
        device.tap(740f, 282f)
        assertTrue(device.until(3000) { !game().isNull("over") })
    }

    @Test
    fun aNewMatchDealsWithTheChosenDifficultyAndRounds() {
        device.tap(238f, 195f)
        device.tap(577f, 160f)
        device.tap(341f, 220f)
        device.tap(330f, 290f)
        assertTrue(device.until(3000) { table.hasTable() })
        val snapshot = saved()
        assertEquals("devil", snapshot.getJSONObject("ai").getString("difficulty"))
        // No model is bundled, so the devil plays without one.
        assertTrue(snapshot.getJSONObject("ai").isNull("model_sha"))
        assertEquals(5, snapshot.getJSONObject("localMatch").getInt("limit"))
        // Dealt: the dealer, this player, discards first.
        assertEquals("discard", game().getString("phase"))
        assertEquals(0, game().getInt("turn"))
    }

    @Test
    fun aDraggedDiscardIsPlayedAndTheAiAnswers() {
        resumeRound(mapOf(0 to 1, 4 to 1, 8 to 1, 12 to 1), mapOf(9 to 2, 19 to 2, 16 to 1))
        // Four columns: slot 0 is the first, centred at x 289.
        device.drag(289f, 370f, 289f, 150f)
        assertTrue(device.until(3000) { game().getJSONArray("discards").getJSONArray(0).length() == 1 })
        // The AI can't claim it, so the engine steps on and the AI draws from the wall.
        assertTrue(device.until(6000) { game().getJSONArray("wall").length() < 30 })
    }

    @Test
    fun downFireIsChosenByThePlayerAndByTheAi() {
        resumeRound(mapOf(0 to 1, 1 to 1, 2 to 1, 6 to 1, 9 to 1, 14 to 1), mapOf(12 to 1, 13 to 1, 14 to 1, 15 to 1, 16 to 1)) {
            discardedByOther(1)
        }
        // Chi opens the chooser of its two options; the first fires down 2-7-10.
        device.tap(740f, 328f)
        device.tap(320f, 180f)
        assertTrue(device.until(3000) { game().getJSONArray("fire").getInt(0) == 0 })
        // 2-7-10 is the only group left to fire.
        device.tap(400f, 180f)
        assertTrue(device.until(3000) { melds(0) == listOf("chi", "bi") })
        // Discarding the big 5 lets the AI chi 3-4-5 and fire its own 5 in 5-6-7.
        device.drag(349f, 370f, 349f, 150f)
        assertTrue(device.until(8000) { melds(1) == listOf("chi", "bi") })
    }

    @Test
    fun aWonRoundIsSettledAndTheMatchGoesOn() {
        winRound(LocalMatch(2))
        val match = saved().getJSONObject("localMatch")
        assertEquals(1, match.getJSONArray("scores").length())
        assertTrue(match.getJSONArray("scores").getInt(0) > 0)
        // Next round from the settlement.
        device.tap(335f, 339f)
        assertTrue(device.until(3000) { saved().getJSONObject("localMatch").getInt("round") == 2 })
        assertTrue(game().isNull("over"))
    }

    @Test
    fun aSavedRoundResumesAndAnOldRuleRevisionIsRefused() {
        resumeRound(mapOf(0 to 1), mapOf(1 to 1))
        device.restart()
        device.tap(319f, 195f)
        assertTrue(device.until(3000) { table.hasTable() })

        File(files, "native-round.json").writeText(saved().put("rules_revision", "older").toString())
        device.restart()
        device.tap(319f, 195f)
        device.settle(500)
        assertFalse(table.hasTable())
        val error = GameTableView::class.java.getDeclaredField("error").apply { isAccessible = true }.get(table)
        assertEquals("规则已更新，旧对局无法继续。请开始新对局，历史日志仍保留。", error)
    }

    @Test
    fun exitAsksFirstAndBackClosesOverlaysBeforeLeaving() {
        resumeRound(mapOf(0 to 1), mapOf(1 to 1))
        // Back on the table asks to confirm, and back again only closes that question.
        assertFalse(device.back())
        assertFalse(device.back())
        assertFalse(table.dismissOverlay())
        assertTrue(table.hasTable())
        device.tap(760f, 14f)
        device.tap(330f, 230f)
        assertTrue(device.until(3000) { !table.hasTable() })
        assertTrue(device.back())
    }

    @Test
    fun anEndedRoundsLogIsSharedThroughTheProvider() {
        winRound()
        device.tap(205f, 339f)
        device.settle(300)
        val (uri, bytes) = device.shared()
        assertEquals("com.syranor.nativegame.logs", uri.authority)
        val lines = String(bytes).trim().lines().map(::JSONObject)
        assertEquals("metadata", lines.first().getString("type"))
        assertFalse(lines.last().getJSONObject("privateState").getJSONObject("game").isNull("over"))
    }

    @Test
    fun aFinishedRoundsLogWaitsInTheOutbox() {
        winRound()
        val outbox = File(files, "native-log-outbox").listFiles().orEmpty().filter { it.name.endsWith(".jsonl") }
        assertTrue(outbox.isNotEmpty())
        val sha = MessageDigest.getInstance("SHA-256").digest(outbox.last().readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals("$sha.jsonl", outbox.last().name)
    }

    @Test
    fun anInstalledModelIsAttachedAgainOnResume() {
        val model = "{\"weights\":[1,2,3]}".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
        val directory = File(files, "native-models").apply { mkdirs() }
        File(directory, "$sha.json").writeBytes(model)
        File(directory, "$sha.manifest.json").writeText(NativeModelStoreTest.manifest(sha).toString())
        resumeRound(mapOf(0 to 1), mapOf(1 to 1)) { difficulty = "devil"; modelSha = sha }
        assertEquals("native-devil-win-rate-512-v1", saved().getString("policy_revision"))
        assertEquals(sha, saved().getJSONObject("ai").getString("model_sha"))
    }
}
