/*
 * Holds a local match of up to 20 rounds: record adds the current round's score from an outcome,
 * next moves on once that score exists, and complete turns true when every round is scored; toJson
 * and fromJson round-trip the fields through init's checks.
 */
package com.syranor.nativegame

import org.json.JSONArray
import org.json.JSONObject

data class LocalMatch(
    val limit: Int = DEFAULT_ROUNDS,
    val round: Int = 1,
    val scores: List<Int> = emptyList(),
) {
    init {
        require(limit in 1..MAX_ROUNDS)
        require(round in 1..limit)
        // Scores either lag the round by one (round in play) or equal it (round scored); round 3
        // allows 2 or 3 scores.
        require(scores.size == round - 1 || scores.size == round)
    }

    val complete: Boolean
        get() = scores.size == limit

    /**
     * When the current round already has a score, the same match is returned, so repeated calls
     * add no duplicate.
     */
    fun record(outcome: JSONObject): LocalMatch =
        if (scores.size == round) this else copy(scores = scores + outcomeBalance(outcome, 0))

    fun next(): LocalMatch {
        require(scores.size == round && !complete) { "当前不能开始下一局" }
        return copy(round = round + 1)
    }

    fun toJson() =
        JSONObject().put("limit", limit).put("round", round).put("scores", JSONArray(scores))

    companion object {
        const val DEFAULT_ROUNDS = 10
        const val MAX_ROUNDS = 20
        val ROUND_CHOICES = listOf(1, 5, DEFAULT_ROUNDS, MAX_ROUNDS)

        fun fromJson(value: JSONObject) = LocalMatch(
            value.getInt("limit"),
            value.getInt("round"),
            value.getJSONArray("scores").let { scores ->
                (0 until scores.length()).map(scores::getInt)
            },
        )
    }
}
