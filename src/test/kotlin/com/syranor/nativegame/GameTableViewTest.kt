/*
 * Drives GameTableView directly inside a Robolectric activity sized 800×400. It feeds the view
 * JSON table states through update and captures what it sends through its constructor callback.
 * Touches are synthesized as MotionEvent sequences, and the main looper is drained after each
 * gesture so posted work is done before the assertions. The tests cover a dragged discard and its
 * pending lock, a two-option chi opening a chooser, back dismissing overlays, and the frame in
 * which a tile flight ends.
 */
package com.syranor.nativegame

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameTableViewTest {
    /**
     * Every message the view passes to its send callback, in order; tests read the type and
     * payload fields such as slot and presentationId.
     */
    private val sent = mutableListOf<Pair<String, JSONObject>>()

    private fun table(): GameTableView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GameTableView(activity) { type, payload -> sent += type to payload }
        activity.setContentView(view)
        // Measuring and laying out at exactly 800×400 is what makes the fixed coordinates in the
        // tests land on the intended tiles and buttons.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 400)
        return view
    }

    /**
     * Builds the state the view reads. Counts are indexed by slots 0 to 19, with missing slots set
     * to 0, and handCount is their sum. Seat 1's hand is null with 20 tiles, and outcome defaults
     * to JSON null. For example, mapOf(0 to 1, 5 to 1) gives count 1 at slots 0 and 5 and
     * handCount 2.
     */
    private fun state(counts: Map<Int, Int>, actions: JSONArray, outcome: Any = JSONObject.NULL) = JSONObject()
        .put("revision", 3).put("started", true).put("layoutKey", "9").put("wallCount", 40)
        .put("claimTile", 7).put("claimSource", "discard").put("claimBy", 1).put("activeSeat", 0)
        .put("players", JSONArray()
            .put(JSONObject().put("hand", JSONObject().put("counts", JSONArray(List(20) { counts[it] ?: 0 })).put("jokers", 0))
                .put("handCount", counts.values.sum()).put("melds", JSONArray()).put("discards", JSONArray()))
            .put(JSONObject().put("hand", JSONObject.NULL).put("handCount", 20).put("melds", JSONArray()).put("discards", JSONArray())))
        .put("actions", actions).put("outcome", outcome)

    private fun gesture(view: View, vararg path: Pair<Float, Float>) {
        // A single point is repeated so a tap still becomes DOWN then UP; with more points the
        // first is DOWN, the last UP and the rest MOVE, all stamped with the current uptime.
        val points = if (path.size == 1) arrayOf(path[0], path[0]) else path
        points.forEachIndexed { index, (x, y) ->
            val action = when (index) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        // Runs whatever the view posted to the main looper, so any send has already happened when
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aDiscardDraggedUpIsSubmittedAndARefusedOneReturns() {
        val view = table()
        val discards = JSONArray().put(JSONObject().put("type", "discard").put("slot", 0)).put(JSONObject().put("type", "discard").put("slot", 5))
        view.update(state(mapOf(0 to 1, 5 to 1), discards))
        // Two columns centred in the hand area: slot 0 sits at x 310..348, y 348..394.
        val up = arrayOf(329f to 370f, 329f to 260f, 329f to 150f)
        gesture(view, *up)
        assertEquals(1, sent.size)
        val (type, payload) = sent[0]
        assertEquals("action", type)
        assertEquals(0, payload.getInt("slot"))
        val id = payload.getString("presentationId")
        // While the discard is pending no other drag starts.
        gesture(view, *up)
        assertEquals(1, sent.size)
        // Refusing the pending discard unlocks dragging, and the next drag gets a fresh
        // presentationId.
        view.resolveDiscard(id, false)
        gesture(view, *up)
        assertEquals(2, sent.size)
        assertTrue(sent[1].second.getString("presentationId") != id)
        // A drop below the discard line only rearranges the hand.
        view.resolveDiscard(sent[1].second.getString("presentationId"), false)
        gesture(view, 329f to 370f, 340f to 370f)
        assertEquals(2, sent.size)
    }

    @Test
    fun aChiWithTwoOptionsOpensTheChooser() {
        val view = table()
        val actions = JSONArray()
            .put(JSONObject().put("type", "chi").put("optionIdx", 0).put("slots", JSONArray(listOf(5, 6))).put("xiahuoOptions", JSONArray()))
            .put(JSONObject().put("type", "chi").put("optionIdx", 1).put("slots", JSONArray(listOf(8, 9))).put("xiahuoOptions", JSONArray()))
            .put(JSONObject().put("type", "pass"))
        view.update(state(mapOf(5 to 1, 6 to 1, 8 to 1, 9 to 1), actions))
        // The chi button is above the pass button in the right column.
        gesture(view, 740f to 328f)
        // With two chi options the button sends nothing yet and only opens the chooser.
        assertTrue(sent.isEmpty())
        // The second option's box.
        gesture(view, 480f to 180f)
        assertEquals("action", sent.single().first)
        assertEquals(1, sent.single().second.getInt("optionIdx"))
        assertEquals("chi", sent.single().second.getString("type"))
    }

    @Test
    fun backClosesOverlaysBeforeTheTable() {
        val view = table()
        val outcome = JSONObject().put("kind", "draw").put("winner", -1).put("pays", JSONArray())
        view.update(state(mapOf(0 to 1), JSONArray(), outcome))
        view.showExitConfirm()
        view.showError("x")
        // The draw outcome, the exit confirmation and the error make three overlays, and each call
        // closes one and returns true.
        assertTrue(view.dismissOverlay())
        assertTrue(view.dismissOverlay())
        // The settlement is the last overlay; then back leaves the table.
        assertTrue(view.dismissOverlay())
        assertFalse(view.dismissOverlay())
        assertTrue(view.hasTable())
        view.showLobby()
        assertFalse(view.hasTable())
    }

    @Test
    fun theFrameInWhichAFlightEndsShowsItsTileInTheRiver() {
        val view = table()
        val next = state(mapOf(0 to 1), JSONArray())
        next.getJSONArray("players").getJSONObject(0).put("discards", JSONArray().put(4))
        view.update(next)
        // Seat 0's state already lists tile 4 as its first discard, so this flight's target is the
        // first river tile.
        view.flyToRiver(4, 0)
        // Moving the clock 400 ms on lets the flight end before the frame is drawn into the
        // bitmap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The face of the first river tile of seat 0, at x 438..460, y 160..186, below its glyph.
        assertTrue(Color.red(bitmap.getPixel(442, 182)) > 200)
    }
}
