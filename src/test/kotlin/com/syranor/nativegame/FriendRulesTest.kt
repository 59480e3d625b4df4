/*
 * Checks the friend-room rules below the screen. It covers how FriendSessionStore leases,
 * activates and cancels records on disk, how RoomViewAdapter turns a server room into the view the
 * table draws, and how FriendRoom checks server versions and retries actions. The player and room
 * helpers build room data by hand, so each case sets only what its assertions need. Network cases
 * use either a real RoomServer or a local HttpServer whose answer a lambda picks by path. That
 * lets a test count requests and read their bodies.
 */
package com.syranor.nativegame

import com.sun.net.httpserver.HttpServer
import com.syranor.nativegame.stub.RoomServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendRulesTest {
    /**
     * A fresh temporary directory for each test instance, so a store never sees another test's
     * files.
     */
    private val root = Files.createTempDirectory("friend").toFile()

    /**
     * Credentials of the shape the store registers; only the id changes between calls.
     */
    private fun credentials(id: String) = JSONObject().put("endpoint", "http://127.0.0.1:1").put("id", id).put("token", "t").put("seat", 0)

    /** A server on this machine that answers each request with the handler's status and body. */
    private fun fake(handler: (String, String) -> Pair<Int, String>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every path goes to this one context; the handler receives the path and the body as text.
        createContext("/") { exchange ->
            val (status, body) = handler(exchange.requestURI.path, String(exchange.requestBody.readBytes()))
            val bytes = body.toByteArray()
            // The length is sent before the body, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Test
    fun theStoreLeasesRecordsAndKeepsOneActiveRoom() {
        val store = FriendSessionStore(root)
        val first = store.register(credentials("R800"))
        val second = store.register(credentials("R801"))
        // The first acquire takes the lease, and the second is refused while the lease is held.
        assertTrue(store.acquire(first))
        assertFalse(store.acquire(first))
        store.release(first)
        store.activate(first)
        // Activating second makes first the replaced room.
        store.activate(second)
        // The replaced room is queued for leaving, and a leased one is not listed twice.
        assertEquals(listOf(first), store.pendingLeaves())
        // Acquiring works again because release freed the earlier lease.
        assertTrue(store.acquire(first))
        assertEquals(emptyList<String>(), store.pendingLeaves())
        // A new store on the same root reads the active room back from disk.
        assertEquals("R801", FriendSessionStore(root).activeCredentials()!!.getString("id"))
    }

    @Test
    fun connectionIntentsAreCanceledAttemptedAndFinished() {
        val store = FriendSessionStore(root)
        val create = store.prepareConnection("http://127.0.0.1:1", "create").getString("intent")
        val join = store.prepareConnection("http://127.0.0.1:1", "join", "800").getString("intent")
        // Preparing the join cancels the earlier create intent, and that create is the only
        // canceled one listed.
        assertEquals(listOf(create), store.canceledConnections())
        // Never attempted, a canceled intent is dropped.
        assertNull(store.beginConnection(create))
        // Beginning an intent marks its record as attempted.
        assertTrue(store.beginConnection(join)!!.getBoolean("attempted"))
        store.cancelConnections()
        // Once attempted, an intent can still begin after cancelConnections, unlike the create
        // that was never attempted.
        assertTrue(store.beginConnection(join) != null)
        // Finished after its cancel, the room is registered only to be left.
        assertFalse(store.finishConnection(join, credentials("R800"), true))
        // The queued room is listed under FriendSessionStore.key of its credentials.
        assertEquals(listOf(FriendSessionStore.key(credentials("R800"))), store.pendingLeaves())
        // No room was activated, so there is nothing to resume.
        assertFalse(store.canResume())
    }

    /**
     * A hidden hand sends no tiles but keeps handCount at the real size; each tile's id is its
     * index in keys.
     */
    private fun player(seat: Int, keys: List<String>, melds: JSONArray = JSONArray(), hidden: Boolean = false) = JSONObject()
        .put("hand", JSONArray(if (hidden) emptyList() else keys.mapIndexed { id, key -> JSONObject().put("id", id).put("key", key) }))
        .put("handHidden", hidden).put("handCount", keys.size).put("melds", melds).put("discards", JSONArray(listOf("S2")))
        .put("seat", seat)

    /**
     * Seat 1 asks. Seat 0 is dealer and hidden, with a start kan of B4 worth 6 huxi and a xiao of
     * S5 worth 3. Seat 1 holds B10 as id 0 and W as id 1, and id 0 is the one legal discard.
     */
    private fun room(events: JSONArray = JSONArray(), over: Any = JSONObject.NULL) = JSONObject().put("id", "R800").put("humanSeat", 1)
        .put("stateVersion", 4).put("mode", "human").put("ruleProfile", "yongzhou-v1").put("ruleVersion", RoomViewAdapter.VERSION)
        .put("opts", JSONObject().put("seats", 2).put("jokers", 4).put("baseScore", 10).put("wakeType", "gen"))
        .put("started", true).put("phase", "discard").put("turn", 1).put("dealerSeat", 0).put("activeSeat", 1)
        .put("players", JSONArray().put(player(0, listOf("S1", "S1"), JSONArray()
            .put(JSONObject().put("kind", "kan").put("tiles", JSONArray(listOf("B4", "B4", "B4"))).put("startKan", true).put("huxi", 6))
            .put(JSONObject().put("kind", "xiao").put("tiles", JSONArray(listOf("S5", "S5", "S5"))).put("huxi", 3)), hidden = true))
            .put(player(1, listOf("B10", "W"))))
        .put("readySeats", JSONArray(listOf(0, 1))).put("humanSeats", JSONArray(listOf(0, 1)))
        .put("claimTile", JSONObject.NULL).put("events", events).put("waiting", JSONObject().put("legalDiscards", JSONArray(listOf(0))))
        .put("over", over).put("bottomTiles", JSONArray())

    @Test
    fun theRoomViewIsMirroredToTheAskingSeatAndHidesTheOther() {
        val view = RoomViewAdapter.view(room())
        val own = view.getJSONArray("players").getJSONObject(0)
        // The asking seat moves to index 0, and its W counts as a joker.
        assertEquals(1, own.getJSONObject("hand").getInt("jokers"))
        // B10 lands in counts slot 19.
        assertEquals(1, own.getJSONObject("hand").getJSONArray("counts").getInt(19))
        // Turn 1 and dealer 0 become 0 and 1 because the view puts the asking seat first.
        assertEquals(0, view.getInt("turn"))
        assertEquals(1, view.getInt("dealer"))
        // The legal discard id 0 is the B10, so its action points at slot 19.
        assertEquals(19, view.getJSONArray("actions").getJSONObject(0).getInt("slot"))
        val other = view.getJSONArray("players").getJSONObject(1)
        // The start kan joins the hidden hand; the xiao shows only backs and no huxi.
        assertEquals(5, other.getInt("handCount"))
        // The kan has left the melds, so the xiao is meld 0; its 3 tiles added to the 2 hidden
        // ones make the handCount of 5.
        val xiao = other.getJSONArray("melds").getJSONObject(0)
        assertTrue(xiao.getJSONArray("tiles").isNull(0))
        // The start kan's 6 is not shown either.
        assertEquals(0, other.getInt("huxi"))

        val over = JSONObject().put("winner", 0).put("loser", 1).put("pays", JSONObject().put("1", 40)).put("fan", 2)
        val ended = RoomViewAdapter.view(room(over = over)).getJSONObject("outcome")
        // Winner seat 0 is shown as 1, mirrored like the seats above.
        assertEquals(1, ended.getInt("winner"))
        // The payment keyed "1" becomes the first pays entry, read as the pair (0, 40).
        assertEquals(listOf(0, 40), ended.getJSONArray("pays").getJSONArray(0).let { listOf(it.getInt(0), it.getInt(1)) })
    }

    @Test
    fun settlementInfoTakesColourSelfDrawAndRoyalUnit() {
        // A null loser is read as a self-draw.
        val red = RoomViewAdapter.settlementInfo(JSONObject().put("redCount", 11).put("loser", JSONObject.NULL).put("fan", 4))
        assertEquals("红胡", red.getString("color"))
        // redCount 11 gives 红胡 with colorFan 2, and the null loser gives selfDrawFan 2.
        assertEquals(2, red.getInt("colorFan"))
        assertEquals(2, red.getInt("selfDrawFan"))
        val royal = JSONObject().put("redCount", 0).put("loser", 1).put("breakdown", JSONObject().put("jokerType", "王钓"))
        // With jokerType 王钓, fan 12 gives royalFan 3 and fan 10 gives none; put changes royal in
        // place, so each call sees the latest fan.
        assertEquals(3, RoomViewAdapter.settlementInfo(royal.put("fan", 12)).getInt("royalFan"))
        assertTrue(RoomViewAdapter.settlementInfo(royal.put("fan", 10)).isNull("royalFan"))
        // redCount 0 gives 黑胡.
        assertEquals("黑胡", RoomViewAdapter.settlementInfo(royal).getString("color"))
        // An empty object gives a null colour and throws nothing.
        assertTrue(RoomViewAdapter.settlementInfo(JSONObject()).isNull("color"))
    }

    @Test
    fun aShownDrawTakenByChiIsAbsorbed() {
        val events = JSONArray()
            .put(JSONObject().put("seq", 5).put("ev", "draw").put("seat", 0).put("publicDraw", true).put("tile", JSONObject().put("key", "S3")))
            .put(JSONObject().put("seq", 6).put("ev", "chi").put("seat", 1))
        // S3 is drawn face up by seat 0 at seq 5 and then taken by seat 1's chi, so it is reported
        // as absorbed.
        val absorbed = RoomViewAdapter.view(room(events)).getJSONObject("absorbedDraw")
        // The draw's seq 5 becomes the id, seat 0 shows as 1 through the mirror, and S3 sits in
        // slot 2.
        assertEquals(listOf(5, 1, 2), listOf(absorbed.getInt("id"), absorbed.getInt("seat"), absorbed.getInt("slot")))
        // put at index 1 replaces the chi with seat 0 discarding the drawn S3, so nothing is
        // absorbed.
        events.put(1, JSONObject().put("seq", 6).put("ev", "discard").put("seat", 0).put("tileKey", "S3"))
        assertFalse(RoomViewAdapter.view(room(events)).has("absorbedDraw"))
    }

    @Test
    fun theClientRefusesOldServersAndOtherSeatsAndRetriesWithTheSameAction() {
        val real = RoomServer(0, root).start()
        val created = FriendRoom.connect(FriendRoom.connectionRecord("http://127.0.0.1:${real.port}", "create"))
        // Real credentials, but claiming the seat the creator does not hold.
        val wrongSeat = created.credentials().put("seat", 1)
        assertTrue(runCatching { FriendRoom.resume(wrongSeat) }.isFailure)
        // An illegal action answered with 4xx ends the pending action.
        assertTrue(runCatching { created.action(JSONObject().put("type", "draw")) }.exceptionOrNull() is RoomHttpError)
        assertFalse(created.hasPending)

        // The answer reuses the real room's id, token and room, so a connect through the local
        // server gets valid room data.
        val createdAnswer = JSONObject().put("id", created.id).put("token", created.token).put("seat", 0).put("room", created.room)
        val sent = mutableListOf<String>()
        var ruleVersion = "older"
        // Health reports whatever ruleVersion holds, room creation always succeeds, and every
        // other path records the clientActionId and answers 503.
        val server = fake { path, body ->
            when {
                path == "/api/health" -> 200 to JSONObject().put("connectionProtocol", 1).put("ruleVersion", ruleVersion).toString()
                path == "/api/rooms" -> 200 to createdAnswer.toString()
                else -> { sent += JSONObject(body).getString("clientActionId"); 503 to "{}" }
            }
        }
        val record = FriendRoom.connectionRecord("http://127.0.0.1:${server.address.port}", "create")
        // A health ruleVersion other than RoomViewAdapter.VERSION makes connect fail with this
        // message.
        assertEquals("服务器版本过旧，请先更新好友房服务", runCatching { FriendRoom.connect(record) }.exceptionOrNull()?.message)
        ruleVersion = RoomViewAdapter.VERSION
        val room = FriendRoom.connect(record)
        // The 503 fails the action but leaves it pending, so retry can send it again.
        assertTrue(runCatching { room.action(JSONObject().put("type", "ready")) }.isFailure)
        assertTrue(room.hasPending)
        assertTrue(runCatching { room.retry() }.isFailure)
        assertEquals(2, sent.size)
        // retry resends the pending action with its clientActionId unchanged.
        assertEquals(sent[0], sent[1])
        server.stop(0)
        real.stop()
    }

    @Test
    fun theLogOutboxIsNamedByHashAndKeepsARefusedLog() {
        var receipts = 0
        // Each upload is counted and answered as accepted with a fixed sha256.
        val server = fake { _, _ -> receipts++; 200 to JSONObject().put("accepted", true).put("sha256", "0".repeat(64)).toString() }
        val sync = NativeLogSync(root, "http://127.0.0.1:${server.address.port}")
        sync.enqueue("line\n")
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the first receipt, checking every 20 ms.
        while (receipts == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The extra 200 ms gives any second upload time to show in the count.
        Thread.sleep(200)
        sync.close()
        server.stop(0)
        val sha = NativeModelStoreTest.sha("line\n".toByteArray())
        // After the receipt, the file is still in the outbox, named by the SHA-256 of its content.
        assertEquals(listOf("$sha.jsonl"), File(root, "native-log-outbox").listFiles()!!.map { it.name })
        // Only one receipt: the kept log was not sent again within that time.
        assertEquals(1, receipts)
    }
}
