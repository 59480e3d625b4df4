/*
 * Turns a server room object into the view state a client draws for a two-seat game. Every seat
 * index is re-expressed from the local player's side: the human seat becomes 0 and the other seat
 * becomes 1. validate gates each call to view, and slot turns every tile key into an integer slot
 * for hands, melds, discards, actions and results. view builds the players, then the legal actions
 * from the waiting object, then scans the event log, stamps the state version on remote payloads,
 * and adds the outcome, the wall and the settlement only once the room carries an "over" object.
 */
package com.syranor.nativegame

import org.json.JSONArray
import org.json.JSONObject

internal object RoomViewAdapter {
    /**
     * Both constants must equal the room's ruleProfile and ruleVersion exactly, or validate
     * rejects the room.
     */
    const val PROFILE = "yongzhou-v1"
    const val VERSION = "yongzhou-public-king-draw-hu-20261126"

    /**
     * Accepts only a human-mode room with 2 seats, 4 jokers, base score 10 and wakeType "gen". Any
     * mismatch throws IllegalArgumentException through require, and a missing key throws
     * JSONException before the check runs.
     */
    fun validate(room: JSONObject) {
        val opts = room.getJSONObject("opts")
        require(
            room.getString("mode") == "human" && opts.getInt("seats") == 2 &&
                opts.getInt("jokers") == 4 && opts.getInt("baseScore") == 10 && opts.getString("wakeType") == "gen" &&
                room.getString("ruleProfile") == PROFILE && room.getString("ruleVersion") == VERSION,
        ) { "房规不兼容，请使用双人四王底分10好友房" }
    }

    // Small tiles map to 0..9, big tiles to 10..19, the joker to 20.
    fun slot(key: String): Int =
        if (key == "W") 20 else {
            // Only an upper-case S or B followed by 1 through 10 passes, so "S0", "S11" and "s3"
            // throw. For example, "B10" gives (10-1)+10 = 19 and "S1" gives 0.
            require(Regex("[SB](10|[1-9])").matches(key)) { "无效牌面" }
            (key.substring(1).toInt() - 1) + if (key[0] == 'B') 10 else 0
        }

    /**
     * Keeps the input's length and positions, and writes JSON null where an entry is null or "?",
     * so hidden tiles stay as placeholders.
     */
    private fun slots(keys: JSONArray): JSONArray {
        val output = JSONArray()
        for (index in 0 until keys.length()) {
            output.put(if (keys.isNull(index) || keys.getString(index) == "?") JSONObject.NULL else slot(keys.getString(index)))
        }
        return output
    }

    /**
     * Returns null for a null source, a JSON-null value, a missing key (optString yields ""),
     * blank text, or the literal text "null".
     */
    private fun optionalText(source: JSONObject?, key: String): String? =
        if (source == null || source.isNull(key)) null else source.optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Builds the scoring breakdown from the round-over object. It is used both for the
     * settlementInfo field and for the outcome's self_draw flag.
     */
    internal fun settlementInfo(over: JSONObject): JSONObject {
        val breakdown = over.optJSONObject("breakdown")
        val fan = over.optInt("fan")
        val jokerType = optionalText(breakdown, "jokerType")
        // When "loser" is present, a JSON-null loser means self-draw. Only when the key is absent
        // does the breakdown's selfDraw flag decide.
        val selfDraw = if (over.has("loser")) over.isNull("loser")
        else breakdown?.optBoolean("selfDraw") == true
        val selfDrawFan = if (selfDraw) 2 else 1
        // -1 marks a missing count. It lands in the first branch below, but the takeIf on
        // colorName discards that result.
        val redCount = over.optInt("redCount", -1)
        // Buckets run on the red tile count. For example, 1 gives 点胡, 7 gives 平胡, 11 gives 红胡, 14
        // gives 红转点 and 16 gives 红转黑.
        val computedColor = when {
            redCount <= 0 -> "黑胡"
            redCount == 1 -> "点胡"
            redCount <= 9 -> "平胡"
            redCount <= 12 -> "红胡"
            redCount <= 15 -> "红转点"
            else -> "红转黑"
        }
        // A color given in the breakdown overrides the computed one.
        val colorName = optionalText(breakdown, "color") ?: computedColor.takeIf { redCount >= 0 }
        // A name that is null or not in this table leaves colorUnit, boundary and colorFan null.
        val colorUnit = mapOf("点胡" to 3, "平胡" to 1, "红胡" to 2, "红转点" to 3, "黑胡" to 4, "红转黑" to 4)[colorName]
        // For example, 红胡 with a self-draw gives boundary 2*2 = 4. With a joker type and fan 12,
        // royalFan is 3, while fan 10 does not divide evenly and gives null.
        val boundary = colorUnit?.times(selfDrawFan)
        // Without a joker type the royal multiplier is 1; otherwise it is derived from the total fan.
        val royalUnit = if (jokerType == null) 1 else boundary?.takeIf { it > 0 && fan % it == 0 }?.let { fan / it }
        return JSONObject()
            .put("baseTun", over.optInt("baseTun"))
            .put("wakeBonus", over.optInt("wakeTun"))
            .put("baseScore", over.optInt("baseScore", 10))
            .put("color", colorName ?: JSONObject.NULL)
            .put("colorFan", colorUnit ?: JSONObject.NULL)
            .put("redCount", redCount.takeIf { it >= 0 } ?: JSONObject.NULL)
            .put("selfDraw", selfDraw)
            .put("selfDrawFan", selfDrawFan)
            .put("royalFan", royalUnit ?: JSONObject.NULL)
            .put("winLabel", jokerType ?: "胡")
    }

    /**
     * Wraps the payload that is sent back to the server. Its "remote" object later receives
     * expectedVersion.
     */
    private fun action(type: String, remote: JSONObject) = JSONObject().put("type", type).put("remote", remote)

    /**
     * Throws on an incompatible room or a humanSeat outside 0..1. The local rel maps the human
     * seat to 0 and every other value to 1.
     */
    fun view(room: JSONObject): JSONObject {
        validate(room)
        val me = room.getInt("humanSeat")
        require(me in 0..1)
        val players = JSONArray()
        fun rel(absolute: Int) = if (absolute == me) 0 else 1
        val roomPlayers = room.getJSONArray("players")

        // sourceSeat 0 reads the human's player entry and sourceSeat 1 reads the other entry, so
        // the players array is in relative order.
        for (sourceSeat in 0 until 2) {
            val player = roomPlayers.getJSONObject(if (sourceSeat == 0) me else 1 - me)
            // Holds per-slot counts for the 20 tile slots. Jokers (slot 20) are counted
            // separately, so an index out of bounds cannot happen here.
            val hand = IntArray(20)
            var jokers = 0
            val keys = player.getJSONArray("hand")
            for (index in 0 until keys.length()) {
                val tileSlot = slot(keys.getJSONObject(index).getString("key"))
                if (tileSlot == 20) jokers++ else hand[tileSlot]++
            }
            // Starts from the server's hidden-hand count. Starting kans may add to it below.
            var concealedCount = player.getInt("handCount")
            val melds = JSONArray()
            val meldSources = player.getJSONArray("melds")
            var meldHuxi = 0
            for (meldIndex in 0 until meldSources.length()) {
                val source = meldSources.getJSONObject(meldIndex)
                val kind = source.getString("kind")
                val sourceTiles = source.getJSONArray("tiles")
                // The opponent's starting kan stays in the hidden hand count while the round runs.
                if (sourceSeat == 1 && room.isNull("over") && kind == "kan" && source.optBoolean("startKan")) {
                    // The meld is dropped from the view entirely, and its tile count is shown as
                    // part of the hidden hand.
                    concealedCount += sourceTiles.length()
                    continue
                }
                // A pao meld is never concealed. Any other meld is concealed if it is flagged
                // hidden or is a kan, xiao, chousiao or qing.
                val concealed = kind != "pao" && (source.optBoolean("hidden") || kind in listOf("kan", "xiao", "chousiao", "qing"))
                // The opponent's concealed melds report 0 huxi while the round runs, except
                // chousiao, so the opponent's total omits those values until the round ends.
                val huxi = if (sourceSeat != 1 || !room.isNull("over") || !concealed || kind == "chousiao") source.optInt("huxi") else 0
                meldHuxi += huxi
                val tiles = slots(sourceTiles)
                // Hide the opponent's concealed tiles; chousiao keeps its last tile visible.
                if (sourceSeat == 1 && room.isNull("over") && concealed)
                    // For example, a 4-tile chousiao nulls positions 0 to 2 and leaves position 3
                    // showing.
                    for (position in 0 until tiles.length()) if (kind != "chousiao" || position != tiles.length() - 1)
                        tiles.put(position, JSONObject.NULL)
                melds.put(
                    JSONObject().put("kind", kind)
                        .put("tiles", tiles)
                        .put("concealed", concealed)
                        .put("huxi", huxi)
                        .put("startKan", source.optBoolean("startKan"))
                        .put("claimedIndex", source.opt("claimedIndex") ?: JSONObject.NULL),
                )
            }
            // A hidden hand is sent as null, but handCount still tells the client how many tiles
            // it holds.
            val hidden = player.optBoolean("handHidden")
            players.put(
                JSONObject()
                    .put("seat", sourceSeat)
                    .put("hand", if (hidden) JSONObject.NULL else JSONObject().put("counts", JSONArray(hand.toList())).put("jokers", jokers))
                    .put("handCount", concealedCount)
                    .put("melds", melds)
                    .put("discards", slots(player.getJSONArray("discards")))
                    .put("huxi", meldHuxi),
            )
        }

        val opponent = 1 - me
        val waiting = room.optJSONObject("waiting")
        val actions = JSONArray()
        // Actions are added in a fixed order: discards, hu, peng, each chi option, then pass.
        // Without a waiting object the list stays empty.
        waiting?.let { current ->
            val legal = current.optJSONArray("legalDiscards") ?: JSONArray()
            val tiles = roomPlayers.getJSONObject(me).getJSONArray("hand")
            for (index in 0 until legal.length()) {
                val tileId = legal.getInt(index)
                // A legal id with no matching tile in the human's hand is skipped rather than
                // failing.
                val tile = (0 until tiles.length()).map { tiles.getJSONObject(it) }.firstOrNull { it.getInt("id") == tileId } ?: continue
                actions.put(action("discard", JSONObject().put("type", "discard").put("tileId", tileId)).put("slot", slot(tile.getString("key"))))
            }
            // The remote type comes from huAction and falls back to "hu" when that key is missing.
            if (current.optBoolean("canHu")) actions.put(action("hu", JSONObject().put("type", current.optString("huAction", "hu"))))
            if (current.optBoolean("canPeng")) actions.put(action("peng", JSONObject().put("type", "peng")))
            val options = current.optJSONArray("chiOptions") ?: JSONArray()
            for (optionIndex in 0 until options.length()) {
                val option = options.getJSONObject(optionIndex)
                val xiahuoOptions = JSONArray()
                val sources = option.optJSONArray("xiahuo") ?: JSONArray()
                // Each xiahuo tile list is converted to slots, keeping the option's order.
                for (sourceIndex in 0 until sources.length()) xiahuoOptions.put(slots(sources.getJSONArray(sourceIndex)))
                actions.put(
                    action("chi", JSONObject().put("type", "chi").put("optionIdx", option.getInt("idx")))
                        .put("optionIdx", option.getInt("idx"))
                        .put("slots", option.getJSONArray("tiles"))
                        .put("xiahuoOptions", xiahuoOptions),
                )
            }
            if (current.optBoolean("canPass")) actions.put(action("pass", JSONObject().put("type", "pass")))
        }
        // Does a linear membership test over seat arrays such as readySeats and humanSeats.
        fun contains(array: JSONArray, value: Int): Boolean {
            for (index in 0 until array.length()) if (array.getInt(index) == value) return true
            return false
        }
        val ready = room.getJSONArray("readySeats")
        val humans = room.getJSONArray("humanSeats")
        val summary = room.optJSONObject("matchSummary")
        val totals = summary?.optJSONArray("totals")
        // Every two-element array below is ordered human first, opponent second. Missing match
        // totals count as 0.
        val state = JSONObject()
            .put("revision", room.getLong("stateVersion"))
            .put("started", room.optBoolean("started"))
            .put("online", true)
            .put("roomId", room.getString("id"))
            .put("opponentName", "好友")
            .put("layoutKey", room.getString("id") + ":" + room.optInt("roundNumber", 1) + ":" + me)
            .put("phase", room.getString("phase"))
            .put("roundNumber", room.optInt("roundNumber", 1))
            .put("matchTotals", JSONArray(listOf(totals?.optInt(me) ?: 0, totals?.optInt(opponent) ?: 0)))
            .put("matchClosed", room.optBoolean("matchOver"))
            .put("nextReady", JSONArray((room.optJSONArray("nextReadySeats") ?: JSONArray()).let { nextReady ->
                listOf(contains(nextReady, me), contains(nextReady, opponent))
            }))
            .put("turn", rel(room.optInt("turn", me)))
            .put("dealer", rel(room.optInt("dealerSeat", 0)))
            .put("activeSeat", if (room.isNull("activeSeat")) JSONObject.NULL else rel(room.getInt("activeSeat")))
            .put("kingDraws", JSONArray().apply {
                val draws = room.optJSONArray("kingDraws")
                put(draws?.opt(me) ?: JSONObject.NULL)
                put(draws?.opt(opponent) ?: JSONObject.NULL)
            })
            .put("wallCount", room.optInt("wallCount", 0))
            .put("players", players)
            .put("actions", actions)

        state.put("ready", JSONArray(listOf(contains(ready, me), contains(ready, opponent))))
        state.put("opponentJoined", contains(humans, opponent))
        state.put("closed", room.optJSONObject("lobby")?.optBoolean("closed") ?: false)
        val claim = room.optJSONObject("claimTile")
        // claimBy starts as null and is only set when a claim tile exists.
        state.put("claimTile", claim?.let { slot(it.getString("key")) } ?: JSONObject.NULL)
            .put("claimSource", room.opt("claimSource") ?: JSONObject.NULL)
            .put("claimBy", JSONObject.NULL)
            .put("outcome", JSONObject.NULL)
            .put("downFire", JSONObject.NULL)
        val events = room.optJSONArray("events") ?: JSONArray()
        // Holds the seq of the last event, or -1 when there are no events or that event has no
        // seq.
        state.put("eventCursor", events.optJSONObject(events.length() - 1)?.optLong("seq", -1L) ?: -1L)
        var pendingDraw: JSONObject? = null
        // -2: no information, -1: king draw cleared by a discard, >= 0: sequence of the revealed draw.
        val openingDraws = LongArray(2) { -2L }
        // A single forward pass, so later events win. A revealed draw records its seq, and a
        // discard with a tileKey resets the seat to -1.
        for (index in 0 until events.length()) {
            val event = events.getJSONObject(index)
            val eventSeat = event.optInt("seat", -1)
            // Events without a seat in 0..1 skip the king-draw tracking but still feed the
            // pending-draw logic below.
            if (eventSeat in 0..1) {
                val viewSeat = rel(eventSeat)
                if (event.optString("ev") == "draw" && event.optBoolean("reveal")) {
                    openingDraws[viewSeat] = event.optLong("seq")
                }
                if (event.optString("ev") == "discard" && event.has("tileKey")) {
                    openingDraws[viewSeat] = -1L
                }
            }
            when (event.optString("ev")) {
                "draw" -> pendingDraw = if (event.optBoolean("publicDraw") && event.optJSONObject("tile") != null) event else null
                "discard" -> pendingDraw = null
                "chi", "peng" -> pendingDraw?.let { absorbed ->
                    state.put("absorbedDraw", JSONObject().put("id", absorbed.getLong("seq")).put("seat", rel(absorbed.getInt("seat")))
                        .put("slot", slot(absorbed.getJSONObject("tile").getString("key"))))
                    pendingDraw = null
                }
            }
        }
        val stateKingDraws = state.getJSONArray("kingDraws")
        (0 until 2).forEach { seat ->
            when {
                // -1 clears the room's value. A seq fills only a slot the room left null, and -2
                // leaves the room's value alone.
                openingDraws[seat] == -1L -> stateKingDraws.put(seat, JSONObject.NULL)
                openingDraws[seat] >= 0 && stateKingDraws.isNull(seat) -> stateKingDraws.put(seat, openingDraws[seat])
            }
        }
        // Scans backwards for the most recent discard with a tileKey. With none, lastPlayed is
        // never set.
        for (index in events.length() - 1 downTo 0) {
            val play = events.getJSONObject(index)
            if (play.optString("ev") == "discard" && play.has("tileKey")) {
                state.put(
                    "lastPlayed",
                    JSONObject()
                        .put("id", play.getLong("seq"))
                        .put("seat", rel(play.getInt("seat")))
                        .put("slot", slot(play.getString("tileKey"))),
                )
                break
            }
        }
        // Any claimSource other than "draw" matches discard events.
        val claimEvent = if (room.optString("claimSource") == "draw") "draw" else "discard"
        claim?.let { current ->
            for (index in events.length() - 1 downTo 0) {
                val event = events.getJSONObject(index)
                if (event.optString("ev") == claimEvent) {
                    state.put("claimEventId", event.opt("seq") ?: JSONObject.NULL)
                    break
                }
            }
            // A room-provided claimBy wins. Otherwise the seat of that same most recent matching
            // event is used, and null remains when none exists.
            state.put("claimBy", if (!room.isNull("claimBy")) rel(room.getInt("claimBy")) else {
                events.let { claimEvents -> (claimEvents.length() - 1 downTo 0).firstNotNullOfOrNull { index -> claimEvents.getJSONObject(index).takeIf { it.optString("ev") == claimEvent } } }?.let { rel(it.getInt("seat")) } ?: JSONObject.NULL
            })
        }
        // If canXiahuo is set, xiahuoOptions must be present, or getJSONArray throws.
        // choosingDownFire 0 is the human's relative seat.
        if (waiting?.optBoolean("canXiahuo") == true) {
            val options = JSONArray()
            val actionOptions = JSONArray()
            val source = waiting.getJSONArray("xiahuoOptions")
            for (optionIndex in 0 until source.length()) {
                val option = source.getJSONObject(optionIndex)
                val tiles = option.getJSONArray("tiles")
                options.put(slots(tiles))
                actionOptions.put(JSONObject().put("type", "xiahuo").put("optionIdx", option.getInt("idx")))
            }
            state.put("downFire", JSONObject().put("options", options).put("remoteOptions", actionOptions)).put("choosingDownFire", 0)
        }
        val version = room.getLong("stateVersion")
        // Stamping runs after every action and xiahuo option is built, so each remote payload
        // carries the same stateVersion that is sent as revision.
        for (index in 0 until actions.length()) actions.getJSONObject(index).getJSONObject("remote").put("expectedVersion", version)
        state.optJSONObject("downFire")?.getJSONArray("remoteOptions")?.let { remotes ->
            for (index in 0 until remotes.length()) remotes.getJSONObject(index).put("expectedVersion", version)
        }
        // The label falls back to "胡" when the pending hu has no joker type.
        val huLabel = optionalText(waiting?.optJSONObject("huInfo")?.optJSONObject("breakdown"), "jokerType")
        state.put("huLabel", huLabel ?: "胡")
        // Kind precedence is abandoned, then draw, then hu. winner is -1 when the key is absent.
        room.optJSONObject("over")?.let { over ->
            state.put("outcome", JSONObject()
                .put("kind", when { over.optBoolean("abandoned") -> "abandoned"; over.optBoolean("draw") -> "draw"; else -> "hu" })
                .put("winner", if (over.has("winner")) rel(over.getInt("winner")) else -1)
                .put("huxi", over.optInt("huxi"))
                .put("tun", over.optInt("tun"))
                .put("fan", over.optInt("fan"))
                .put("self_draw", settlementInfo(over).getBoolean("selfDraw"))
                .put("red_count", over.optInt("redCount", 0))
                .put("wake_tile", over.optJSONArray("wakeTiles")?.takeIf { it.length() > 0 }?.getString(0)?.let { slot(it) } ?: -1)
                .let { outcome ->
                    val pays = JSONArray()
                    val sourcePays = over.optJSONObject("pays") ?: JSONObject()
                    // Pays are keyed by absolute seat as "0" and "1" and are emitted as [relative
                    // seat, amount] in absolute seat order. Seats with no entry are omitted.
                    for (seat in 0 until 2) {
                        val seatKey = seat.toString()
                        if (sourcePays.has(seatKey)) pays.put(JSONArray(listOf(rel(seat), sourcePays.getInt(seatKey))))
                    }
                    outcome.put("pays", pays)
                }
                .let { outcome ->
                    val penalties = JSONArray()
                    val sourcePenalties = over.optJSONArray("penalties") ?: JSONArray()
                    for (index in 0 until sourcePenalties.length()) {
                        val penalty = sourcePenalties.getJSONObject(index)
                        // Each penalty becomes [relative from, relative to, amount].
                        penalties.put(JSONArray(listOf(rel(penalty.getInt("from")), rel(penalty.getInt("to")), penalty.getInt("amount"))))
                    }
                    outcome.put("penalties", penalties)
                }
                .let { outcome ->
                    val blocks = JSONArray()
                    val groups = over.optJSONArray("winningGroups") ?: JSONArray()
                    val winner = outcome.optInt("winner", -1)
                    // Groups already shown as the winner's melds are skipped.
                    val firstTableIndex = if (winner in 0..1) players.getJSONObject(winner).getJSONArray("melds").length() else 0
                    // winner here is already relative, which matches the players array order. For
                    // example, a winner with 3 melds and 5 groups gets blocks for groups 3 and 4.
                    for (index in firstTableIndex until groups.length()) {
                        val group = groups.getJSONObject(index)
                        blocks.put(
                            JSONObject().put("kind", group.getString("kind"))
                                .put("slots", slots(group.getJSONArray("tiles")))
                                .put("huxi", group.getInt("huxi")),
                        )
                    }
                    outcome.put("winning_blocks", blocks)
                }
            )
            val wall = JSONArray()
            // bottomTiles is required once the round is over, and getJSONArray throws if it is
            // missing.
            val sourceWall = room.getJSONArray("bottomTiles")
            for (index in 0 until sourceWall.length()) wall.put(slot(sourceWall.getJSONObject(index).getString("key")))
            state.put("wall", wall)
            state.put("settlementInfo", settlementInfo(over))
        }
        return state
    }
}
