package com.syranor.nativegame.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the friend-room server and the log server, not the real service: a small HTTP
 * program on 127.0.0.1 that runs every room through the plain rules of PlainRules.kt and keeps
 * uploaded native logs as files in one folder. Started by `stubs/server PORT LOGDIR`.
 */
class RoomServer(port: Int, private val logDirectory: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val rooms = mutableMapOf<String, Room>()
    private val intents = mutableMapOf<String, Pair<String, Int>>()
    private var nextRoom = 800

    val port: Int get() = server.address.port

    private class Failure(val status: Int, message: String, val room: JSONObject? = null) : Exception(message)

    private class Room(val id: String) {
        val tokens = arrayOfNulls<String>(2)
        val left = BooleanArray(2)
        var game = PlainGame(System.nanoTime(), false)
        var round = 1
        val totals = IntArray(2)
        val nextReady = mutableSetOf<Int>()
        var version = 1L
        val answers = mutableMapOf<String, Pair<Int, String>>()
        val joined get() = (0..1).filter { tokens[it] != null && !left[it] }
    }

    init {
        logDirectory.mkdirs()
        server.createContext("/api/") { exchange ->
            val (status, body) = try {
                synchronized(this) { route(exchange) }
            } catch (failure: Failure) {
                failure.status to JSONObject().put("error", failure.message).also { error -> failure.room?.let { error.put("room", it) } }.toString()
            } catch (failure: Exception) {
                400 to JSONObject().put("error", failure.message ?: failure.javaClass.simpleName).toString()
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json; charset=utf-8" else "application/x-ndjson; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): RoomServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path.trimEnd('/').split("/").drop(2)
        val post = exchange.requestMethod == "POST"
        val bytes = exchange.requestBody.readBytes()
        val body = if (post && bytes.isNotEmpty() && path != listOf("native-logs")) JSONObject(String(bytes)) else JSONObject()
        if (path == listOf("health")) return 200 to JSONObject().put("connectionProtocol", 1).put("ruleVersion", RULES_REVISION).toString()
        if (path == listOf("native-logs") && post) return 200 to storeLog(exchange, bytes).toString()
        if (path == listOf("rooms") && post) return 200 to create(body).toString()
        if (path.size < 2 || path[0] != "rooms") throw Failure(404, "没有这个接口")
        val room = rooms[path[1]] ?: throw Failure(404, "房间不存在")
        if (path.size == 3 && path[2] == "join" && post) return 200 to join(room, body).toString()
        val seat = seatOf(room, exchange.requestHeaders.getFirst("X-Syranor-Room-Token"))
        return when {
            path.size == 2 && !post -> {
                val since = exchange.requestURI.query?.removePrefix("since=")?.toLongOrNull()
                200 to when {
                    since == null -> JSONObject().put("room", view(room, seat)).put("seat", seat)
                    room.version <= since -> JSONObject().put("unchanged", true)
                    else -> JSONObject().put("room", view(room, seat))
                }.toString()
            }
            path.size == 3 && path[2] == "action" && post -> answer(room, seat, body)
            path.size == 3 && path[2] == "export" && !post -> {
                val over = room.game.over ?: throw Failure(409, "完整日志在本局结束后开放")
                200 to (room.game.events.map { it.toString() } + over.toString()).joinToString("\n", postfix = "\n")
            }
            path.size == 3 && path[2] == "leave" && post -> {
                room.left[seat] = true
                room.version++
                if (room.joined.isEmpty()) rooms.remove(room.id)
                200 to JSONObject().put("left", true).toString()
            }
            else -> throw Failure(404, "没有这个接口")
        }
    }

    private fun seatOf(room: Room, token: String?): Int {
        if (token.isNullOrBlank()) throw Failure(401, "缺少房间凭证")
        return (0..1).firstOrNull { room.tokens[it] == token && !room.left[it] } ?: throw Failure(403, "房间凭证无效")
    }

    private fun credentials(room: Room, seat: Int) = JSONObject().put("id", room.id).put("token", room.tokens[seat])
        .put("seat", seat).put("room", view(room, seat))

    private fun create(body: JSONObject): JSONObject {
        val intent = body.optString("connectionIntent")
        intents[intent]?.let { (id, seat) -> rooms[id]?.let { return credentials(it, seat) } }
        require(body.optString("ruleVersion") == RULES_REVISION && body.optInt("seats") == 2) { "房规不兼容" }
        val room = Room("R${nextRoom++}")
        room.tokens[0] = UUID.randomUUID().toString().replace("-", "")
        rooms[room.id] = room
        if (intent.isNotBlank()) intents[intent] = room.id to 0
        return credentials(room, 0)
    }

    private fun join(room: Room, body: JSONObject): JSONObject {
        val intent = body.optString("connectionIntent")
        intents[intent]?.let { (id, seat) -> if (id == room.id) return credentials(room, seat) }
        if (room.tokens[1] != null && !room.left[1]) throw Failure(409, "房间已满")
        // A left second seat is free for the next join, which sits down unready.
        if (room.left[1]) {
            room.left[1] = false
            room.nextReady -= 1
            if (room.game.phase == "ready") room.game.setReady(1, false)
        }
        room.tokens[1] = UUID.randomUUID().toString().replace("-", "")
        room.version++
        if (intent.isNotBlank()) intents[intent] = room.id to 1
        return credentials(room, 1)
    }

    /** A repeated clientActionId gets the first answer again. */
    private fun answer(room: Room, seat: Int, body: JSONObject): Pair<Int, String> {
        val actionId = body.optString("clientActionId")
        room.answers[actionId]?.let { return it }
        val result = try {
            // Ready and rematch don't depend on the table, so only game actions must name the current version.
            if (body.optString("type") !in listOf("ready", "rematch") && body.optLong("expectedVersion", -1) != room.version) throw Failure(409, "房间状态已变化，请重试")
            act(room, seat, body)
            room.version++
            200 to JSONObject().put("room", view(room, seat)).toString()
        } catch (failure: Exception) {
            val status = (failure as? Failure)?.status ?: 400
            status to JSONObject().put("error", failure.message ?: "操作无效").put("room", view(room, seat)).toString()
        }
        if (actionId.isNotBlank()) room.answers[actionId] = result
        return result
    }

    private fun act(room: Room, seat: Int, body: JSONObject) {
        val game = room.game
        val wasOver = game.over != null
        when (val type = body.getString("type")) {
            "ready" -> {
                require(!game.dealt) { "本局已开始" }
                game.setReady(seat, body.optBoolean("ready", true))
            }
            "draw" -> {
                require(game.over == null && game.phase == "draw" && game.turn == seat) { "现在不能摸牌" }
                game.step()
            }
            "discard" -> game.apply(seat, JSONObject().put("type", "discard").put("slot", body.getInt("tileId") / 4))
            "chi", "peng", "hu", "pass" -> game.apply(seat, JSONObject().put("type", type).put("optionIdx", body.optInt("optionIdx")))
            "xiahuo" -> game.chooseXiahuo(seat, game.downFireOptions(seat).getOrNull(body.getInt("optionIdx")) ?: error("无效的下火选项"))
            "rematch" -> {
                require(game.over != null) { "请先完成本局" }
                room.nextReady += seat
                if (room.nextReady.size == 2) {
                    room.nextReady.clear()
                    room.round++
                    room.game = PlainGame(System.nanoTime(), false).apply { setReady(0, true); setReady(1, true) }
                }
            }
            else -> error("未知操作")
        }
        // A claim that nobody can take is settled at once; the next draw waits for its seat.
        while (room.game.over == null && room.game.phase == "claim" && room.game.fireSeat == null &&
            (0..1).all { room.game.actions(it).isEmpty() }
        ) room.game.step()
        // A round that ends here moves its pays into the match totals.
        val pays = game.over?.optJSONArray("pays")?.optJSONArray(0)
        if (!wasOver && pays != null) {
            room.totals[pays.getInt(0)] -= pays.getInt(1)
            room.totals[1 - pays.getInt(0)] += pays.getInt(1)
        }
    }

    private fun storeLog(exchange: HttpExchange, bytes: ByteArray): JSONObject {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (exchange.requestHeaders.getFirst("X-Syranor-Log-Sha256") != sha) throw Failure(400, "日志校验失败")
        File(logDirectory, "$sha.jsonl").writeBytes(bytes)
        return JSONObject().put("accepted", true).put("sha256", sha)
    }

    private fun view(room: Room, seat: Int): JSONObject {
        val game = room.game
        val ended = game.over != null
        val players = JSONArray()
        for (owner in 0..1) {
            val mine = owner == seat
            val hand = JSONArray()
            if (mine || ended) for (slot in 0..20) repeat(game.hands[owner][slot]) { copy -> hand.put(JSONObject().put("id", slot * 4 + copy).put("key", key(slot))) }
            players.put(JSONObject().put("seat", owner).put("hand", hand).put("handHidden", !mine && !ended)
                .put("handCount", game.hands[owner].sum())
                .put("melds", JSONArray(game.melds[owner].map { meld ->
                    val hidden = !mine && !ended && meld.concealed
                    JSONObject().put("kind", meld.kind).put("tiles", JSONArray(meld.tiles.map { if (hidden) "?" else key(it) }))
                        .put("hidden", meld.concealed).put("huxi", if (hidden) 0 else meld.huxi).put("startKan", meld.startKan)
                        .put("claimedIndex", meld.claimedIndex ?: JSONObject.NULL)
                }))
                .put("discards", JSONArray(game.discards[owner].map(::key))))
        }
        val observed = game.observe(seat)
        val view = JSONObject().put("id", room.id).put("humanSeat", seat).put("stateVersion", room.version)
            .put("mode", "human").put("ruleProfile", "yongzhou-v1").put("ruleVersion", RULES_REVISION)
            .put("opts", JSONObject().put("seats", 2).put("jokers", 4).put("baseScore", PlainGame.BASE_SCORE).put("wakeType", "gen"))
            .put("started", game.dealt).put("phase", game.phase).put("roundNumber", room.round)
            .put("matchSummary", JSONObject().put("totals", JSONArray(room.totals.toList()))).put("matchOver", false)
            .put("nextReadySeats", JSONArray(room.nextReady.toList()))
            .put("turn", game.turn).put("dealerSeat", game.dealer).put("activeSeat", observed.opt("activeSeat"))
            .put("kingDraws", observed.getJSONArray("kingDraws")).put("wallCount", game.wall.size)
            .put("players", players)
            .put("readySeats", JSONArray((0..1).filter { game.ready[it] })).put("humanSeats", JSONArray(room.joined))
            .put("lobby", JSONObject().put("closed", room.joined.size == 2))
            .put("claimTile", game.claimTile?.let { JSONObject().put("key", key(it)) } ?: JSONObject.NULL)
            .put("claimSource", game.claimSource ?: JSONObject.NULL).put("claimBy", game.claimBy ?: JSONObject.NULL)
            .put("events", JSONArray(game.events.map(::event)))
            .put("waiting", waiting(game, seat)).put("over", game.over?.let { over(game, it) } ?: JSONObject.NULL)
            .put("bottomTiles", JSONArray(game.wall.map { JSONObject().put("key", key(it)) }))
        return view
    }

    private fun event(source: JSONObject): JSONObject {
        val event = JSONObject().put("seq", source.getLong("seq")).put("ev", source.getString("ev")).put("seat", source.getInt("seat"))
        val slot = source.optInt("slot", -1)
        when (source.getString("ev")) {
            "discard" -> {
                event.put("tileKey", key(slot))
                source.optString("source").takeIf { it.isNotEmpty() }?.let { event.put("source", it) }
            }
            "draw" -> if (source.optBoolean("publicDraw")) event.put("publicDraw", true).put("tile", JSONObject().put("key", key(slot)))
                else event.put("reveal", true)
        }
        return event
    }

    private fun waiting(game: PlainGame, seat: Int): JSONObject {
        val actions = game.actions(seat)
        val fires = game.downFireOptions(seat)
        return JSONObject()
            .put("legalDiscards", JSONArray(actions.filter { it.getString("type") == "discard" }.map { it.getInt("slot") * 4 }))
            .put("canHu", actions.any { it.getString("type") == "hu" })
            .put("canPeng", actions.any { it.getString("type") == "peng" })
            .put("chiOptions", JSONArray(actions.filter { it.getString("type") == "chi" }.map { chi ->
                val fired = chi.getJSONArray("xiahuoOptions")
                JSONObject().put("idx", chi.getInt("optionIdx")).put("tiles", chi.getJSONArray("slots"))
                    .put("xiahuo", JSONArray((0 until fired.length()).map { group -> JSONArray(fired.getJSONArray(group).let { g -> (0 until g.length()).map { key(g.getInt(it)) } }) }))
            }))
            .put("canPass", actions.any { it.getString("type") == "pass" })
            .put("canDraw", game.over == null && game.dealt && game.phase == "draw" && game.turn == seat)
            .put("canXiahuo", fires.isNotEmpty())
            .put("xiahuoOptions", JSONArray(fires.mapIndexed { index, group -> JSONObject().put("idx", index).put("tiles", JSONArray(group.map(::key))) }))
    }

    private fun over(game: PlainGame, outcome: JSONObject): JSONObject {
        if (outcome.getString("kind") == "draw") return JSONObject().put("draw", true).put("pays", JSONObject())
        val winner = outcome.getInt("winner")
        val pay = outcome.getJSONArray("pays").getJSONArray(0)
        val blocks = outcome.getJSONArray("winning_blocks")
        return JSONObject().put("winner", winner).put("loser", if (outcome.getBoolean("self_draw")) JSONObject.NULL else 1 - winner)
            .put("huxi", outcome.getInt("huxi")).put("tun", outcome.getInt("tun")).put("baseTun", outcome.getInt("tun"))
            .put("fan", outcome.getInt("fan")).put("redCount", outcome.getInt("red_count")).put("baseScore", PlainGame.BASE_SCORE)
            .put("pays", JSONObject().put(pay.getInt(0).toString(), pay.getInt(1)))
            .put("breakdown", JSONObject().put("selfDraw", outcome.getBoolean("self_draw")))
            .put("winningGroups", JSONArray((0 until blocks.length()).map { index ->
                val block = blocks.getJSONObject(index)
                val slots = block.getJSONArray("slots")
                JSONObject().put("kind", block.getString("kind")).put("tiles", JSONArray((0 until slots.length()).map { key(slots.getInt(it)) }))
                    .put("huxi", block.getInt("huxi"))
            }))
    }

    companion object {
        fun key(slot: Int) = when {
            slot == 20 -> "W"
            slot < 10 -> "S${slot + 1}"
            else -> "B${slot - 9}"
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = RoomServer(args[0].toInt(), File(args.getOrElse(1) { "server-logs" })).start()
            println("friend-room and log server stand-in on http://127.0.0.1:${server.port}")
        }
    }
}
