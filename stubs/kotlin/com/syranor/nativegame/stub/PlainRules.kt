/*
 * Keeps both seats' state in PlainGame: setReady deals once both seats are ready, and then apply,
 * step and chooseXiahuo move the game on, each adding one to revision. apply only accepts an
 * action that matches one listed by actions, and step only runs when no seat has an action. While
 * fireSeat is set, actions gives nothing, so chooseXiahuo must be called until fireLeft reaches
 * zero. Hu checks use huSplit and bestSplit, a memoized recursion that puts the lowest remaining
 * tile into each possible group, fills any gap with a king and keeps the split with the most huxi.
 * snapshot and restore carry the whole state across, and restore refuses a snapshot with any other
 * rules revision.
 */
package com.syranor.nativegame.stub

import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/*
 * Stand-in for the native rules library, not the real rules: a plain two-seat game that the JNI
 * stand-in (stubs/native/syranor_jni.c through NativeEngine) and the friend-room server stand-in
 * both run. Plain rules: seeded shuffle of 84 tiles (slots 0-9 small, 10-19 big, 20 the king, four
 * each); the dealer gets 21, the other seat 20, the rest is the wall. Three equal tiles dealt to a
 * hand become a concealed kan, four a qing. The dealer discards first. A discard stays in the
 * discarder's river while the other seat may hu, peng, chi or pass; a claim takes it out. A draw is
 * shown as the claim tile: a king goes to the hand and the drawer discards; a tile matching a pair
 * in the drawer's hand makes a concealed xiao, one matching the drawer's kan a qing; a claim tile
 * matching the other seat's kan makes a pao. Unclaimed, a drawn tile goes to the drawer's river and
 * the other seat draws. Chi takes two hand tiles that make a run, 2-7-10 or one number in both
 * sizes with the claimed tile; further copies of it must be fired down in more such groups. Hu: the
 * hand splits into threes and at most one pair, kings standing for any tile, with huxi of at least
 * 10. The AI hus when it can, takes a claim that keeps its hand, else passes, and discards its most
 * isolated tile (easy: a random one). An empty wall at a draw ends the round as a draw.
 */

const val RULES_REVISION = "yongzhou-public-king-draw-hu-20261126"
private const val KING = 20
private val RED = setOf(1, 6, 9, 11, 16, 19)

class Meld(var kind: String, val tiles: MutableList<Int>, var huxi: Int, val startKan: Boolean = false, val claimedIndex: Int? = null) {
    val concealed get() = kind in setOf("kan", "xiao", "qing")

    fun toJson(hidden: Boolean) = JSONObject().put("kind", kind)
        .put("tiles", JSONArray(tiles.map { if (hidden) JSONObject.NULL else it }))
        .put("concealed", concealed).put("huxi", if (hidden) 0 else huxi).put("startKan", startKan)
        .put("claimedIndex", claimedIndex ?: JSONObject.NULL)

    companion object {
        fun fromJson(value: JSONObject) = Meld(
            value.getString("kind"), value.getJSONArray("tiles").let { t -> MutableList(t.length()) { t.getInt(it) } },
            value.getInt("huxi"), value.optBoolean("startKan"), if (value.isNull("claimedIndex")) null else value.getInt("claimedIndex"),
        )
    }
}

/** A group of a split hand. */
class Block(val kind: String, val slots: List<Int>, val huxi: Int) {
    fun toJson() = JSONObject().put("kind", kind).put("slots", JSONArray(slots)).put("huxi", huxi)
}

private fun big(slot: Int) = slot in 10..19
private fun weight(slot: Int, small: Int, large: Int) = if (big(slot)) large else small
fun meldHuxi(kind: String, slot: Int) = when (kind) {
    "peng" -> weight(slot, 1, 3)
    "kan", "xiao", "triplet" -> weight(slot, 3, 6)
    "pao" -> weight(slot, 6, 9)
    "qing" -> weight(slot, 9, 12)
    else -> 0
}

/** Huxi of a three-tile group: 1-2-3 and 2-7-10 runs count, other runs and mixed groups don't. */
fun groupHuxi(slots: List<Int>): Int {
    val sorted = slots.sorted()
    if (sorted.distinct().size == 1) return meldHuxi("triplet", sorted[0])
    val numbers = sorted.map { it % 10 }
    val sameSize = sorted.all { big(it) == big(sorted[0]) }
    return if (sameSize && (numbers == listOf(0, 1, 2) || numbers == listOf(1, 6, 9))) weight(sorted[0], 3, 6) else 0
}

/** Every three-tile group that holds slot: runs, 2-7-10 of one size, and one number in both sizes. */
fun groupsWith(slot: Int): List<List<Int>> {
    val base = if (big(slot)) 10 else 0
    val number = slot - base
    val other = if (big(slot)) slot - 10 else slot + 10
    val groups = mutableListOf<List<Int>>()
    for (start in number - 2..number) if (start >= 0 && start + 2 <= 9) groups += (start..start + 2).map { base + it }
    if (number in listOf(1, 6, 9)) groups += listOf(1, 6, 9).map { base + it }
    groups += listOf(slot, slot, other).sorted()
    groups += listOf(slot, other, other).sorted()
    return groups
}

private fun without(group: List<Int>, slot: Int) = group.toMutableList().also { it.remove(slot) }

private fun holds(counts: IntArray, tiles: List<Int>) = tiles.groupingBy { it }.eachCount().all { (tile, n) -> counts[tile] >= n }

/** Whether k copies of slot in counts can each be fired down in a separate group. */
fun canFire(counts: IntArray, slot: Int, k: Int): Boolean {
    if (k == 0) return true
    return fireGroups(counts, slot, k).isNotEmpty()
}

/** The groups with slot that may be fired next so that the other k - 1 copies can still follow. */
fun fireGroups(counts: IntArray, slot: Int, k: Int): List<List<Int>> = groupsWith(slot).filter { group ->
    holds(counts, group) && canFire(counts.copyOf().also { rest -> group.forEach { rest[it]-- } }, slot, k - 1)
}.distinct()

/** The best split of a hand into threes and at most one pair, or null. Kings stand for any tile. */
fun bestSplit(counts: IntArray, jokers: Int, pairUsed: Boolean = false, memo: MutableMap<String, Pair<Int, List<Block>>?> = mutableMapOf()): Pair<Int, List<Block>>? {
    val first = (0 until 20).firstOrNull { counts[it] > 0 }
    if (first == null) return when {
        jokers == 0 -> 0 to emptyList()
        jokers % 3 == 0 -> (jokers / 3) * 6 to List(jokers / 3) { Block("triplet", listOf(KING, KING, KING), 6) }
        jokers % 3 == 2 && !pairUsed -> ((jokers / 3) * 6) to List(jokers / 3) { Block("triplet", listOf(KING, KING, KING), 6) } + Block("pair", listOf(KING, KING), 0)
        else -> null
    }
    val key = counts.joinToString(",") + "|$jokers|$pairUsed"
    if (memo.containsKey(key)) return memo[key]
    var best: Pair<Int, List<Block>>? = null
    val shapes = groupsWith(first).map { it to false } + listOf(listOf(first, first, first) to false, listOf(first, first) to true)
    for ((shape, pair) in shapes.distinct()) {
        if (pair && pairUsed) continue
        val rest = counts.copyOf()
        var kings = jokers
        val used = mutableListOf<Int>()
        var fits = true
        for (tile in shape) {
            // Real tiles below first are gone, so those places and any missing tile take a king.
            if (tile >= first && rest[tile] > 0) { rest[tile]--; used += tile }
            else if (kings > 0) { kings--; used += KING }
            else { fits = false; break }
        }
        if (!fits) continue
        val tail = bestSplit(rest, kings, pairUsed || pair, memo) ?: continue
        val huxi = if (pair) 0 else groupHuxi(shape)
        val block = Block(if (pair) "pair" else kindOf(shape), used, huxi)
        if (best == null || tail.first + huxi > best.first) best = tail.first + huxi to listOf(block) + tail.second
    }
    memo[key] = best
    return best
}

private fun kindOf(shape: List<Int>) = when {
    shape.distinct().size == 1 -> "triplet"
    shape.all { big(it) == big(shape[0]) } -> "run"
    else -> "mixed"
}

class PlainGame(val seed: Long, val ai: Boolean) {
    var difficulty = "mid"
    var modelSha: String? = null
    val ready = BooleanArray(2) { it == 1 && ai }
    var dealt = false
    var wall = mutableListOf<Int>()
    val hands = Array(2) { IntArray(21) }
    val melds = Array(2) { mutableListOf<Meld>() }
    val discards = Array(2) { mutableListOf<Int>() }
    var phase = "ready"
    var turn = 0
    val dealer = 0
    var claimTile: Int? = null
    var claimSource: String? = null
    var claimBy: Int? = null
    var claimEventId: Long? = null
    val responders = mutableListOf<Int>()
    val kingDraws = arrayOfNulls<Long>(2)
    var lastPlayed: JSONObject? = null
    var fireSeat: Int? = null
    var fireSlot = 0
    var fireLeft = 0
    var revision = 0L
    var seq = 0L
    val events = mutableListOf<JSONObject>()
    var over: JSONObject? = null

    private fun event(kind: String, seat: Int, extra: JSONObject = JSONObject()): Long {
        seq++
        events += extra.put("seq", seq).put("ev", kind).put("seat", seat)
        return seq
    }

    fun setReady(seat: Int, value: Boolean) {
        require(seat in 0..1 && phase == "ready") { "现在不能准备" }
        ready[seat] = value
        revision++
        if (ready.all { it }) deal()
    }

    private fun deal() {
        val deck = (0..KING).flatMap { slot -> List(4) { slot } }.shuffled(Random(seed))
        for (seat in 0..1) {
            val count = if (seat == dealer) 21 else 20
            val start = if (seat == dealer) 0 else 21
            deck.subList(start, start + count).forEach { hands[seat][it]++ }
            for (slot in 0 until 20) when (hands[seat][slot]) {
                3 -> { melds[seat] += Meld("kan", MutableList(3) { slot }, meldHuxi("kan", slot), startKan = true); hands[seat][slot] = 0 }
                4 -> { melds[seat] += Meld("qing", MutableList(4) { slot }, meldHuxi("qing", slot), startKan = true); hands[seat][slot] = 0 }
            }
        }
        wall = deck.subList(41, deck.size).toMutableList()
        dealt = true
        phase = "discard"
        turn = dealer
        event("deal", dealer)
    }

    private fun handHuxi(seat: Int) = melds[seat].sumOf { it.huxi }

    /** The winning split for seat with an extra tile, or null when it can't hu. */
    fun huSplit(seat: Int, extra: Int?): Pair<Int, List<Block>>? {
        val counts = hands[seat].copyOf()
        extra?.let { counts[it]++ }
        val jokers = counts[KING]
        counts[KING] = 0
        val split = bestSplit(counts, jokers) ?: return null
        return split.takeIf { handHuxi(seat) + it.first >= 10 }
    }

    private fun responder(): Int? = responders.firstOrNull { seat -> claimActions(seat).any { it.getString("type") != "pass" } }

    private fun claimActions(seat: Int): List<JSONObject> {
        val tile = claimTile ?: return emptyList()
        if (seat !in responders) return emptyList()
        val list = mutableListOf<JSONObject>()
        if (huSplit(seat, tile) != null) list += JSONObject().put("type", "hu")
        val drawer = claimSource == "draw" && claimBy == seat
        if (!drawer && hands[seat][tile] >= 2) list += JSONObject().put("type", "peng")
        chiOptions(seat, tile).forEachIndexed { index, (pair, fires) ->
            list += JSONObject().put("type", "chi").put("optionIdx", index).put("slots", JSONArray(pair))
                .put("xiahuoOptions", JSONArray(fires.map { JSONArray(it) }))
        }
        if (list.isNotEmpty()) list += JSONObject().put("type", "pass")
        return list
    }

    fun chiOptions(seat: Int, tile: Int): List<Pair<List<Int>, List<List<Int>>>> {
        if (tile == KING) return emptyList()
        val hand = hands[seat]
        return groupsWith(tile).map { without(it, tile) }.distinct().mapNotNull { pair ->
            if (!holds(hand, pair)) return@mapNotNull null
            val rest = hand.copyOf().also { r -> pair.forEach { r[it]-- } }
            val left = rest[tile]
            if (left == 0) pair to emptyList() else fireGroups(rest, tile, left).takeIf { it.isNotEmpty() }?.let { pair to it }
        }
    }

    fun actions(seat: Int): List<JSONObject> {
        if (over != null || !dealt || fireSeat != null) return emptyList()
        return when (phase) {
            "discard" -> if (seat != turn) emptyList() else buildList {
                if (huSplit(seat, null) != null) add(JSONObject().put("type", "hu"))
                for (slot in 0 until 20) if (hands[seat][slot] > 0) add(JSONObject().put("type", "discard").put("slot", slot))
            }
            "claim" -> if (responder() == seat) claimActions(seat) else emptyList()
            else -> emptyList()
        }
    }

    fun apply(seat: Int, action: JSONObject) {
        val type = action.getString("type")
        val legal = actions(seat).filter { it.getString("type") == type }
        val chosen = when (type) {
            "discard" -> legal.firstOrNull { it.getInt("slot") == action.optInt("slot", -1) }
            "chi" -> legal.firstOrNull { it.getInt("optionIdx") == action.optInt("optionIdx", -1) }
            else -> legal.firstOrNull()
        } ?: throw IllegalArgumentException("当前不能执行该操作")
        when (type) {
            "discard" -> discard(seat, chosen.getInt("slot"))
            "hu" -> win(seat)
            "pass" -> responders.remove(seat)
            "peng" -> take(seat, "peng", listOf(claimTile!!, claimTile!!))
            "chi" -> {
                val pair = chosen.getJSONArray("slots").let { s -> List(s.length()) { s.getInt(it) } }
                take(seat, "chi", pair)
                val tile = melds[seat].last().tiles[melds[seat].last().claimedIndex!!]
                if (hands[seat][tile] > 0) { fireSeat = seat; fireSlot = tile; fireLeft = hands[seat][tile] }
            }
        }
        revision++
    }

    private fun discard(seat: Int, slot: Int) {
        hands[seat][slot]--
        discards[seat] += slot
        kingDraws[seat] = null
        val id = event("discard", seat, JSONObject().put("slot", slot))
        lastPlayed = JSONObject().put("id", id).put("seat", seat).put("slot", slot)
        claim(slot, "discard", seat, id)
    }

    private fun claim(tile: Int, source: String, owner: Int, id: Long) {
        claimTile = tile; claimSource = source; claimBy = owner; claimEventId = id
        phase = "claim"
        responders.clear()
        if (source == "draw") responders += owner
        responders += 1 - owner
        // A claim tile that matches the other seat's kan is taken into it at once.
        val other = 1 - owner
        melds[other].firstOrNull { it.kind == "kan" && it.tiles[0] == tile }?.let { kan ->
            if (source == "discard") discards[owner].removeAt(discards[owner].size - 1)
            kan.kind = "pao"; kan.tiles += tile; kan.huxi = meldHuxi("pao", tile)
            event("pao", other)
            clearClaim()
            phase = "discard"; turn = other
        }
    }

    private fun clearClaim() {
        claimTile = null; claimSource = null; claimBy = null; claimEventId = null
        responders.clear()
    }

    private fun take(seat: Int, kind: String, pair: List<Int>) {
        val tile = claimTile!!
        if (claimSource == "discard") discards[claimBy!!].removeAt(discards[claimBy!!].size - 1)
        pair.forEach { hands[seat][it]-- }
        val tiles = (pair + tile).sorted().toMutableList()
        melds[seat] += Meld(kind, tiles, if (kind == "peng") meldHuxi("peng", tile) else groupHuxi(tiles), claimedIndex = tiles.indexOf(tile))
        event(kind, seat)
        clearClaim()
        phase = "discard"; turn = seat
    }

    fun downFireOptions(seat: Int): List<List<Int>> =
        if (fireSeat != seat) emptyList() else fireGroups(hands[seat], fireSlot, fireLeft)

    fun chooseXiahuo(seat: Int, group: List<Int>) {
        require(fireSeat == seat && group.sorted() in downFireOptions(seat)) { "当前不能下火" }
        group.forEach { hands[seat][it]-- }
        melds[seat] += Meld("bi", group.sorted().toMutableList(), groupHuxi(group))
        event("xiahuo", seat)
        fireLeft--
        if (fireLeft == 0) fireSeat = null
        revision++
    }

    /** Advances a draw, or an unclaimed claim, when no seat has an action. */
    fun step(): JSONObject {
        require(over == null && dealt && fireSeat == null && (0..1).all { actions(it).isEmpty() }) { "当前不能推进" }
        val result = JSONObject().put("phase", phase)
        when (phase) {
            "draw" -> {
                val seat = turn
                if (wall.isEmpty()) {
                    over = JSONObject().put("kind", "draw").put("winner", -1).put("huxi", 0).put("tun", 0).put("fan", 0)
                        .put("self_draw", false).put("red_count", 0).put("wake_tile", -1).put("pays", JSONArray())
                        .put("penalties", JSONArray()).put("winning_blocks", JSONArray())
                    phase = "over"
                    event("draw-end", seat)
                } else {
                    val tile = wall.removeAt(0)
                    result.put("seat", seat).put("tile", tile)
                    val id = event("draw", seat, JSONObject().put("slot", tile).put("publicDraw", tile != KING))
                    val kan = melds[seat].firstOrNull { it.kind == "kan" && it.tiles[0] == tile }
                    when {
                        tile == KING -> { hands[seat][KING]++; kingDraws[seat] = id; phase = "discard" }
                        kan != null -> { kan.kind = "qing"; kan.tiles += tile; kan.huxi = meldHuxi("qing", tile); phase = "discard" }
                        hands[seat][tile] == 2 -> {
                            hands[seat][tile] = 0
                            melds[seat] += Meld("xiao", MutableList(3) { tile }, meldHuxi("xiao", tile))
                            phase = "discard"
                        }
                        else -> claim(tile, "draw", seat, id)
                    }
                }
            }
            "claim" -> {
                val tile = claimTile!!
                val owner = claimBy!!
                if (claimSource == "draw") {
                    discards[owner] += tile
                    event("discard", owner, JSONObject().put("slot", tile).put("source", "draw-pass"))
                }
                clearClaim()
                phase = "draw"; turn = 1 - owner
            }
            else -> throw IllegalStateException("当前不能推进")
        }
        revision++
        return result.put("revision", revision)
    }

    private fun win(seat: Int) {
        val extra = if (phase == "claim") claimTile else null
        val split = huSplit(seat, extra)!!
        val selfDraw = extra == null || (claimSource == "draw" && claimBy == seat)
        if (phase == "claim" && claimSource == "discard") discards[claimBy!!].removeAt(discards[claimBy!!].size - 1)
        extra?.let { hands[seat][it]++ }
        val huxi = handHuxi(seat) + split.first
        val blocks = melds[seat].map { Block(it.kind, it.tiles, it.huxi) } + split.second
        val red = blocks.sumOf { block -> block.slots.count { it in RED } }
        val unit = when {
            red <= 0 -> 4
            red == 1 -> 3
            red <= 9 -> 1
            red <= 12 -> 2
            red <= 15 -> 3
            else -> 4
        }
        val tun = 1 + (huxi - 10) / 3
        val fan = unit * if (selfDraw) 2 else 1
        over = JSONObject().put("kind", "hu").put("winner", seat).put("huxi", huxi).put("tun", tun).put("fan", fan)
            .put("self_draw", selfDraw).put("red_count", red).put("wake_tile", -1)
            .put("pays", JSONArray().put(JSONArray(listOf(1 - seat, tun * fan * BASE_SCORE))))
            .put("penalties", JSONArray()).put("winning_blocks", JSONArray(blocks.map { it.toJson() }))
        event("hu", seat)
        clearClaim()
        phase = "over"
    }

    fun observe(viewer: Int): JSONObject {
        val ended = over != null
        val players = JSONArray()
        for (seat in 0..1) {
            val mine = seat == viewer
            val hand = hands[seat]
            players.put(JSONObject().put("seat", seat)
                .put("hand", if (mine || ended) JSONObject().put("counts", JSONArray(hand.take(20))).put("jokers", hand[KING]) else JSONObject.NULL)
                .put("handCount", hand.sum())
                .put("melds", JSONArray(melds[seat].map { it.toJson(!mine && !ended && it.concealed) }))
                .put("discards", JSONArray(discards[seat]))
                .put("huxi", melds[seat].filter { mine || ended || !it.concealed }.sumOf { it.huxi }))
        }
        val fires = downFireOptions(viewer)
        return JSONObject().put("revision", revision).put("started", dealt).put("phase", phase).put("turn", turn)
            .put("dealer", dealer).put("activeSeat", activeSeat() ?: JSONObject.NULL).put("wallCount", wall.size)
            .put("ready", JSONArray(ready.toList())).put("kingDraws", JSONArray(kingDraws.map { it ?: JSONObject.NULL }))
            .put("players", players)
            .put("claimTile", claimTile ?: JSONObject.NULL).put("claimSource", claimSource ?: JSONObject.NULL)
            .put("claimBy", claimBy ?: JSONObject.NULL).put("claimEventId", claimEventId ?: JSONObject.NULL)
            .put("lastPlayed", lastPlayed ?: JSONObject.NULL)
            .put("actions", JSONArray(actions(viewer)))
            .put("downFire", if (fires.isEmpty()) JSONObject.NULL else JSONObject().put("options", JSONArray(fires.map { JSONArray(it) })))
            .put("choosingDownFire", fireSeat ?: JSONObject.NULL)
            .put("huLabel", "胡")
            .put("outcome", over ?: JSONObject.NULL)
    }

    private fun activeSeat(): Int? = when {
        over != null || !dealt -> null
        fireSeat != null -> fireSeat
        phase == "discard" -> turn
        phase == "claim" -> responder()
        else -> turn
    }

    /** A simple player: hu, a claim that keeps its hand, else pass; discards its most isolated tile. */
    fun recommend(seat: Int): JSONObject {
        val diagnostics = JSONObject().put("difficulty", difficulty).put("engine", "plain-stand-in")
        if (fireSeat == seat) {
            val group = downFireOptions(seat).first()
            return JSONObject().put("action", JSONObject().put("type", "xiahuo").put("group", JSONArray(group)))
                .put("diagnostics", diagnostics.put("reason", "down-fire"))
        }
        val legal = actions(seat)
        require(legal.isNotEmpty()) { "当前没有可选操作" }
        val hand = hands[seat]
        val choice = legal.firstOrNull { it.getString("type") == "hu" }
            ?: legal.firstOrNull { it.getString("type") == "peng" }
            ?: legal.firstOrNull { option ->
                option.getString("type") == "chi" && option.getJSONArray("slots").let { s -> (0 until s.length()).all { hand[s.getInt(it)] == 1 } }
            }
            ?: legal.firstOrNull { it.getString("type") == "pass" }
            ?: legal.filter { it.getString("type") == "discard" }.let { options ->
                if (difficulty == "easy") options[Random(seed + revision).nextInt(options.size)]
                else options.minBy { isolation(hand, it.getInt("slot")) }
            }
        return JSONObject().put("action", choice)
            .put("diagnostics", diagnostics.put("reason", choice.getString("type")).put("candidates", legal.size))
    }

    private fun isolation(hand: IntArray, slot: Int): Int {
        val base = if (big(slot)) 10 else 0
        var score = (hand[slot] - 1) * 4
        for (offset in listOf(-2, -1, 1, 2)) {
            val near = slot + offset
            if (near - base in 0..9) score += hand[near] * (3 - kotlin.math.abs(offset))
        }
        return score + hand[if (big(slot)) slot - 10 else slot + 10] * 2
    }

    fun toJson(): JSONObject = JSONObject().put("ready", JSONArray(ready.toList())).put("wall", JSONArray(wall))
        .put("hands", JSONArray(hands.map { JSONArray(it.toList()) }))
        .put("melds", JSONArray(melds.map { seat -> JSONArray(seat.map { it.toJson(false) }) }))
        .put("discards", JSONArray(discards.map { JSONArray(it) })).put("phase", phase).put("turn", turn)
        .put("claimTile", claimTile ?: JSONObject.NULL).put("claimSource", claimSource ?: JSONObject.NULL)
        .put("claimBy", claimBy ?: JSONObject.NULL).put("claimEventId", claimEventId ?: JSONObject.NULL)
        .put("responders", JSONArray(responders)).put("kingDraws", JSONArray(kingDraws.map { it ?: JSONObject.NULL }))
        .put("lastPlayed", lastPlayed ?: JSONObject.NULL).put("fire", JSONArray(listOf(fireSeat ?: -1, fireSlot, fireLeft)))
        .put("seq", seq).put("events", JSONArray(events)).put("over", over ?: JSONObject.NULL)

    fun snapshot(): JSONObject = JSONObject().put("rules_revision", RULES_REVISION)
        .put("policy_revision", if (modelSha != null) DEVIL_POLICY else SEARCH_POLICY)
        .put("revision", revision)
        .put("opts", JSONObject().put("seed", seed).put("seats", 2).put("jokers", 4).put("baseScore", BASE_SCORE).put("ai", ai))
        .put("ai", JSONObject().put("difficulty", difficulty).put("model_sha", modelSha ?: JSONObject.NULL))
        .put("game", if (dealt) toJson() else JSONObject.NULL)

    companion object {
        const val BASE_SCORE = 10
        const val SEARCH_POLICY = "native-fullround-public-king-draw-hu-v11"
        const val DEVIL_POLICY = "native-devil-win-rate-512-v1"
        val DIFFICULTIES = setOf("easy", "mid", "hard", "devil")

        private fun ints(array: JSONArray) = List(array.length()) { array.getInt(it) }
        private fun longOrNull(value: JSONObject, key: String) = if (value.isNull(key)) null else value.getLong(key)

        fun restore(snapshot: JSONObject): PlainGame {
            require(snapshot.getString("rules_revision") == RULES_REVISION)
            val opts = snapshot.getJSONObject("opts")
            val game = PlainGame(opts.getLong("seed"), opts.optBoolean("ai", true))
            val ai = snapshot.getJSONObject("ai")
            game.difficulty = ai.getString("difficulty").also { require(it in DIFFICULTIES) }
            game.modelSha = if (ai.isNull("model_sha")) null else ai.getString("model_sha")
            game.revision = snapshot.getLong("revision")
            val state = snapshot.optJSONObject("game") ?: return game
            game.dealt = true
            state.getJSONArray("ready").let { r -> for (seat in 0..1) game.ready[seat] = r.getBoolean(seat) }
            game.wall = ints(state.getJSONArray("wall")).toMutableList()
            for (seat in 0..1) {
                ints(state.getJSONArray("hands").getJSONArray(seat)).forEachIndexed { slot, n -> game.hands[seat][slot] = n }
                val melds = state.getJSONArray("melds").getJSONArray(seat)
                for (index in 0 until melds.length()) game.melds[seat] += Meld.fromJson(melds.getJSONObject(index))
                game.discards[seat] += ints(state.getJSONArray("discards").getJSONArray(seat))
                game.kingDraws[seat] = state.getJSONArray("kingDraws").let { if (it.isNull(seat)) null else it.getLong(seat) }
            }
            game.phase = state.getString("phase")
            game.turn = state.getInt("turn")
            game.claimTile = if (state.isNull("claimTile")) null else state.getInt("claimTile")
            game.claimSource = if (state.isNull("claimSource")) null else state.getString("claimSource")
            game.claimBy = if (state.isNull("claimBy")) null else state.getInt("claimBy")
            game.claimEventId = longOrNull(state, "claimEventId")
            game.responders += ints(state.getJSONArray("responders"))
            game.lastPlayed = state.optJSONObject("lastPlayed")
            ints(state.getJSONArray("fire")).let { (seat, slot, left) -> game.fireSeat = seat.takeIf { it >= 0 }; game.fireSlot = slot; game.fireLeft = left }
            game.seq = state.getLong("seq")
            state.getJSONArray("events").let { e -> for (index in 0 until e.length()) game.events += e.getJSONObject(index) }
            game.over = state.optJSONObject("over")
            return game
        }
    }
}
