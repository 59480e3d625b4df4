/*
 * Drives the app on a Robolectric device against a RoomServer on a free local port and checks the
 * friend-room jobs end to end: creating, joining, resuming, leaving, playing a round, sharing a
 * log and uploading local logs. The field initializers give each test a fresh log directory,
 * server and device, and close shuts both down afterwards. The device is steered by taps, text and
 * drags at screen coordinates. A second client built with FriendRoom plays the other seat over
 * HTTP. What the table shows is read from private fields of GameTableView by reflection, and
 * device.until polls a condition until its time limit.
 */
package com.syranor.nativegame

import android.content.Context
import com.syranor.nativegame.device.Device
import com.syranor.nativegame.stub.RoomServer
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The friend jobs against the server stand-in, on a free port of this machine. */
@RunWith(RobolectricTestRunner::class)
class FriendJobsTest {
    private val logs = Files.createTempDirectory("logs").toFile()
    /**
     * Port 0 lets the system pick a free port; the field is var so a test can put a new server on
     * the same port.
     */
    private var server = RoomServer(0, logs).start()
    /**
     * A getter, so the address always comes from whichever server the field holds now.
     */
    private val endpoint get() = "http://127.0.0.1:${server.port}"
    private val device = Device().start()
    private val table get() = device.screen as GameTableView

    @After
    fun close() {
        device.close()
        server.stop()
    }

    /**
     * Reads the private state field by reflection; null means the table shows no room yet.
     */
    private fun shown(): JSONObject? =
        GameTableView::class.java.getDeclaredField("state").apply { isAccessible = true }.get(table) as JSONObject?

    private fun error(): Any? = GameTableView::class.java.getDeclaredField("error").apply { isAccessible = true }.get(table)

    /** Opens the create (x 400) or join (x 562) dialog of the lobby and connects. */
    private fun connect(x: Float, address: String = endpoint, code: String? = null) {
        device.tap(x, 195f)
        device.text(0, address)
        code?.let { device.text(1, it) }
        device.button(true)
    }

    /**
     * Connects a second client straight to the server, outside the device, for the seat the device
     * does not hold.
     */
    private fun other(kind: String, code: String = "") = FriendRoom.connect(FriendRoom.connectionRecord(endpoint, kind, code))

    @Test
    fun creatingARoomShowsItsCodeAndKeepsTheAddress() {
        connect(400f)
        // On a fresh server the first room comes back as R800, the id the joins below rely on.
        assertTrue(device.until(3000) { shown()?.optString("roomId") == "R800" })
        assertFalse(shown()!!.optBoolean("opponentJoined"))
        val prefs = device.activity.getSharedPreferences("native-network", Context.MODE_PRIVATE)
        // The address typed into the dialog is kept under endpoint in the native-network
        // preferences.
        assertEquals(endpoint, prefs.getString("endpoint", null))
        // The join code is given without the R prefix.
        other("join", "800")
        assertTrue(device.until(3000) { shown()!!.optBoolean("opponentJoined") })
    }

    @Test
    fun joiningWorksByNumberAndCodeAndABadAddressShowsAnError() {
        // The other client creates R800 first, so the device can join it by the bare number.
        other("create")
        connect(562f, code = "800")
        assertTrue(device.until(3000) { shown()?.optString("roomId") == "R800" })
        val second = other("create")
        // Joining by the full room id puts the joining client in seat 1.
        assertEquals(1, other("join", second.id).seat)
        device.restart()
        // With the server stopped, the join below cannot succeed, so the table must end with an
        // error and no table.
        server.stop()
        // The lobby now also offers the joined room, so join is the third of four buttons.
        connect(481f, code = "R802")
        assertTrue(device.until(6000) { error() != null })
        assertFalse(table.hasTable())
    }

    @Test
    fun aFriendRoundIsPlayedFromBothSides() {
        connect(400f)
        assertTrue(device.until(3000) { shown() != null })
        val friend = other("join", "800")
        friend.action(JSONObject().put("type", "ready"))
        // The friend's ready flag shows at index 1 of the ready array the table holds.
        assertTrue(device.until(3000) { shown()!!.getJSONArray("ready").optBoolean(1) })
        // The ready button of the waiting screen.
        device.tap(330f, 302f)
        assertTrue(device.until(4000) { shown()!!.optBoolean("started") })
        // The dealer discards the first tile it can by dragging it up.
        val columns = shown()!!.getJSONArray("players").getJSONObject(0).getJSONObject("hand").let { hand ->
            val counts = hand.getJSONArray("counts")
            (0 until 20).count { counts.getInt(it) > 0 } + if (hand.getInt("jokers") > 0) 1 else 0
        }
        // The column count takes one column for each of the 20 count slots that is above zero,
        // plus one when the hand holds any jokers. With 5 columns, (680 - 200) / 2 + 10 + 19 gives
        // 269 as the x of the first tile, and each extra column moves it 20 to the left.
        val left = (680 - columns * 40) / 2 + 10 + 19f
        device.drag(left, 370f, left, 150f)
        // The friend polls until any event in its room has ev discard, which shows that the drag
        // reached the server.
        assertTrue(device.until(4000) { friend.poll(); friend.room.getJSONArray("events").let { e -> (0 until e.length()).any { e.getJSONObject(it).getString("ev") == "discard" } } })
    }

    @Test
    fun aFinishedFriendRoundIsSharedFromTheAppAndTheNextOneStarts() {
        val rooms = listOf(other("create"), other("join", "800"))
        rooms.forEach { it.poll(); it.action(JSONObject().put("type", "ready")) }
        // The guard caps the loop at 500 passes so a stuck game cannot spin forever; if the round
        // is still not over, the assertions below fail.
        var guard = 0
        while (rooms[0].room.isNull("over") && guard++ < 500) {
            for (room in rooms) {
                room.poll()
                val waiting = room.room.getJSONObject("waiting")
                // Each seat takes the first action it may, in the order hu, xiahuo with option 0,
                // pass, first legal discard, draw; with none of these it waits for the next pass.
                val action = when {
                    waiting.getBoolean("canHu") -> JSONObject().put("type", "hu")
                    waiting.getBoolean("canXiahuo") -> JSONObject().put("type", "xiahuo").put("optionIdx", 0)
                    waiting.getBoolean("canPass") -> JSONObject().put("type", "pass")
                    waiting.getJSONArray("legalDiscards").length() > 0 -> JSONObject().put("type", "discard").put("tileId", waiting.getJSONArray("legalDiscards").getInt(0))
                    waiting.getBoolean("canDraw") -> JSONObject().put("type", "draw")
                    else -> null
                }
                action?.let(room::action)
            }
            // One more poll by the host, so the loop condition reads a fresh over field.
            rooms[0].poll()
        }
        // The device takes the host's seat through the app's store and resumes the room.
        FriendSessionStore(device.activity.filesDir).run { activate(register(rooms[0].credentials())) }
        // After the restart the app reads the store again and offers the room it now holds.
        device.restart()
        device.tap(643f, 195f)
        assertTrue(device.until(3000) { shown()?.isNull("outcome") == false })
        // The settlement's first two buttons: 分享日志 and 下一局.
        device.tap(205f, 339f)
        var shared: ByteArray? = null
        // runCatching turns a failing device.shared() into null, so the wait keeps polling until a
        // share has been made, and shared keeps the bytes.
        assertTrue(device.until(3000) { shared = runCatching { device.shared().second }.getOrNull(); shared != null })
        // The shared bytes must equal the host client's exported log exactly.
        assertEquals(rooms[0].exportLog(), String(shared!!))
        device.tap(335f, 339f)
        rooms[1].action(JSONObject().put("type", "rematch"))
        // Once the device has tapped and the friend has sent rematch, the table must show round 2
        // with no outcome.
        assertTrue(device.until(4000) { shown()!!.optInt("roundNumber") == 2 && shown()!!.isNull("outcome") })
    }

    @Test
    fun aLeftRoomIsLeftOnTheServerAndAResumedRoomCanVanish() {
        connect(400f)
        assertTrue(device.until(3000) { shown() != null })
        val friend = other("join", "800")
        device.restart()
        // Resume the friend room: the last of four lobby buttons.
        device.tap(643f, 195f)
        assertTrue(device.until(3000) { shown()?.optString("roomId") == "R800" })
        // This tap leaves the room on the device at once; the server only sees the leave later.
        device.tap(470f, 302f)
        assertFalse(table.hasTable())
        // The recovery loop leaves the room on the server.
        assertTrue(device.until(8000) { friend.poll(); friend.room.getJSONArray("humanSeats").length() == 1 })

        connect(400f)
        // The server keeps counting, so the next room is R801.
        assertTrue(device.until(3000) { shown()?.optString("roomId") == "R801" })
        server.stop()
        // The new server uses the same port and log directory but knows none of the earlier rooms,
        // so the resumed R801 vanishes from under the app.
        server = RoomServer(server.port, logs).start()
        assertTrue(device.until(5000) { !table.hasTable() })
        assertEquals("好友房已失效，请重新创建或加入", error())
    }

    @Test
    fun aCanceledConnectionThatReachedTheServerIsLeft() {
        // A create that reached the server before the app died, its intent still on file.
        val store = FriendSessionStore(device.activity.filesDir)
        // beginConnection takes the intent key from prepareConnection and returns the record that
        // connect uses.
        val intent = store.prepareConnection(endpoint, "create").getString("intent")
        val room = FriendRoom.connect(store.beginConnection(intent)!!)
        device.restart()
        // Starting a local match cancels it; the recovery loop connects again and leaves.
        device.tap(157f, 195f)
        device.tap(330f, 290f)
        // Polling throws RoomHttpError once the recovery loop has left the room on the server.
        assertTrue(device.until(10000) { runCatching { room.poll() }.exceptionOrNull() is RoomHttpError })
        // A fresh store on the same directory reads the files again, so the empty list shows that
        // the cancel was cleared on disk.
        assertTrue(FriendSessionStore(device.activity.filesDir).canceledConnections().isEmpty())
    }

    @Test
    fun aFinishedLocalLogReachesTheLogServer() {
        val sync = NativeLogSync(device.activity.filesDir, endpoint)
        sync.enqueue("{\"seq\":0}\n")
        // The expected name is the lowercase hex SHA-256 of the exact enqueued text.
        val sha = MessageDigest.getInstance("SHA-256").digest("{\"seq\":0}\n".toByteArray()).joinToString("") { "%02x".format(it) }
        // The server writes the received log into the logs directory under that name.
        assertTrue(device.until(5000) { File(logs, "$sha.jsonl").isFile })
        // After the upload, the copy in native-log-outbox is removed.
        assertTrue(device.until(2000) { File(device.activity.filesDir, "native-log-outbox/$sha.jsonl").exists().not() })
        sync.close()
    }
}
