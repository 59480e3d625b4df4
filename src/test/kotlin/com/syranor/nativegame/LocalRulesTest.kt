/*
 * Unit-tests LocalMatch bookkeeping, the balance helpers, the log content provider and the reveal
 * pacer. Match scores are seat 0's balance per round, and the provider is set up under the
 * authority com.syranor.nativegame.logs.
 */
package com.syranor.nativegame

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {
    /**
     * Seat 0 wins and seat 1 pays it 30, which is +30 for seat 0.
     */
    private val win = JSONObject().put("winner", 0).put("pays", JSONArray().put(JSONArray(listOf(1, 30))))

    @Test
    fun aMatchRecordsEachRoundOnceUpToItsLimit() {
        val first = LocalMatch(2).record(win)
        // Recording the same round again still leaves a single score.
        assertEquals(listOf(30), first.record(win).scores)
        val second = first.next().record(JSONObject().put("winner", 1).put("pays", JSONArray().put(JSONArray(listOf(0, 20)))))
        // In round two seat 0 pays 20 to seat 1, so the scores read 30 then -20.
        assertEquals(listOf(30, -20), second.scores)
        // Two recorded rounds reach the limit of 2, so next now throws.
        assertTrue(second.complete)
        assertEquals("当前不能开始下一局", runCatching { second.next() }.exceptionOrNull()?.message)
        // A round may not start before the current one is recorded, nor a match go past 20.
        assertTrue(runCatching { LocalMatch(2).next() }.isFailure)
        assertTrue(runCatching { LocalMatch(21) }.isFailure)
        assertEquals(second, LocalMatch.fromJson(second.toJson()))
    }

    @Test
    fun seatBalanceCountsPaysToTheWinnerAndPenalties() {
        // Pay entries are (payer, amount): winner seat 0 collects 3 + 5 = 8, and its own entry for
        // 9 adds nothing.
        assertEquals(8, seatBalance(0, 0, listOf(1 to 3, 2 to 5, 0 to 9), emptyList()))
        assertEquals(-3, seatBalance(1, 0, listOf(1 to 3), emptyList()))
        // Penalties are (payer, receiver, amount), so seat 1 pays 4 even with no winner.
        assertEquals(-4, seatBalance(1, -1, emptyList(), listOf(Triple(1, 0, 4))))
        // Without a winner, pay entries move nothing.
        assertEquals(4, outcomeBalance(JSONObject().put("pays", JSONArray().put(JSONArray(listOf(0, 5)))).put("penalties", JSONArray().put(JSONArray(listOf(1, 0, 4)))), 0))
    }

    @Test
    fun theLogProviderServesOnlyExportedLogsReadOnly() {
        val context = RuntimeEnvironment.getApplication()
        val exports = File(context.cacheDir, "exports").apply { mkdirs() }
        File(exports, "syranor-native-1.jsonl").writeText("{}\n")
        File(context.cacheDir, "syranor-secret.jsonl").writeText("secret")
        val provider = Robolectric.setupContentProvider(LogProvider::class.java, "com.syranor.nativegame.logs")
        fun uri(path: String) = Uri.parse("content://com.syranor.nativegame.logs/$path")
        // A file directly under the cache's exports folder opens read-only.
        provider.openFile(uri("syranor-native-1.jsonl"), "r").close()
        // Each of these is refused with FileNotFoundException: a write mode, another file name, an
        // encoded ../ out of exports, and a path with a folder in it.
        for ((target, mode) in listOf(
            "syranor-native-1.jsonl" to "rw",
            "other-1.jsonl" to "r",
            "..%2Fsyranor-secret.jsonl" to "r",
            "exports/syranor-native-1.jsonl" to "r",
        )) {
            assertTrue(target, runCatching { provider.openFile(uri(target), mode) }.exceptionOrNull() is FileNotFoundException)
        }
        assertTrue(runCatching { provider.openFile(Uri.parse("content://other/syranor-native-1.jsonl"), "r") }.isFailure)
        val cursor = provider.query(uri("syranor-native-1.jsonl"), arrayOf(OpenableColumns.SIZE, "extra"), null, null, null)!!
        cursor.moveToFirst()
        // The file holds "{}\n", which is three bytes, and an unknown column comes back null.
        assertEquals(3L, cursor.getLong(0))
        assertTrue(cursor.isNull(1))
        val named = provider.query(uri("syranor-native-1.jsonl"), null, null, null, null)!!
        named.moveToFirst()
        assertEquals("syranor-native-1.jsonl", named.getString(named.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
        assertNull(provider.query(uri("missing-1.jsonl"), null, null, null, null))
    }

    @Test
    fun theRevealPacerBlocksUntilRenderedAndForItsTime() {
        var now = 1000L
        // The clock is a lambda over now, so the test sets time directly.
        val pacer = PublicRevealPacer { now }
        assertFalse(pacer.blocked())
        pacer.update("draw:1")
        assertTrue(pacer.blocked())
        pacer.rendered("draw:other")
        assertTrue(pacer.blocked())
        // Rendering the awaited key starts the wait at now = 1000.
        pacer.rendered("draw:1")
        now = 1499
        assertTrue(pacer.blocked(500))
        now = 1500
        // With a 500 ms minimum, the block ends at 1500, exactly 500 ms after rendering.
        assertFalse(pacer.blocked(500))
        assertTrue(pacer.blocked())
        now = 2360
        // The default wait is therefore longer than 500 ms and ends within 1360 ms of rendering.
        assertFalse(pacer.blocked())
        // The same key again changes nothing; an empty key never blocks.
        pacer.update("draw:1")
        assertFalse(pacer.blocked())
        pacer.update("")
        assertFalse(pacer.blocked())
    }
}
