package com.syranor.nativegame

import org.json.JSONObject

internal fun outcomeBalance(outcome: JSONObject, seat: Int): Int {
    val pays = outcome.optJSONArray("pays")?.let { (0 until it.length()).map { i -> it.getJSONArray(i).let { p -> p.getInt(0) to p.getInt(1) } } }.orEmpty()
    val penalties = outcome.optJSONArray("penalties")?.let { (0 until it.length()).map { i -> it.getJSONArray(i).let { p -> Triple(p.getInt(0), p.getInt(1), p.getInt(2)) } } }.orEmpty()
    // A missing winner becomes -1, so only penalties count.
    return seatBalance(seat, outcome.optInt("winner", -1), pays, penalties)
}

internal fun seatBalance(seat: Int, winner: Int, pays: List<Pair<Int, Int>>, penalties: List<Triple<Int, Int, Int>>): Int {
    var balance = 0
    // The winner gains every other payer's value, and the winner's own pay entry is skipped.
    // With no winner (-1) no pay entry counts.
    // Winner 0, pays (1,3),(2,5): seat 0 gets 8.
    pays.forEach { (payer, value) -> if (payer == winner || winner < 0) return@forEach; if (winner == seat) balance += value else if (payer == seat) balance -= value }
    penalties.forEach { (from, to, value) ->
        if (from == seat) balance -= value
        if (to == seat) balance += value
    }
    return balance
}
