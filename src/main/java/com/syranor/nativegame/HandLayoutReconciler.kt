/*
 * Keeps a hand laid out as columns of tile ids 0..20 in a caller-owned list that every method
 * changes in place. beginDiscard removes the tile at once and saves the prior layout. snapshot
 * applies server counts and hides the pending tile until its count drops. resolve or reject clears
 * the pending discard, and a rejection restores the saved layout. A new key resets everything and
 * drops the pending discard.
 */
package com.syranor.nativegame

class HandLayoutReconciler {
    private var pending: Discard? = null
    private var latestKey = ""
    private var latestCounts: IntArray? = null

    fun reset() {
        pending = null
        latestKey = ""
        latestCounts = null
    }

    fun beginDiscard(columns: MutableList<MutableList<Int>>, counts: IntArray, key: String, revision: Long, column: Int, row: Int, slot: Int, requestId: String = ""): Boolean {
        // Refuses if a discard is already pending, the slot is outside 0..20, none are held, or
        // the tile isn't at that column/row.
        if (hasPending || slot !in 0..20 || counts.getOrElse(slot) { 0 } <= 0 || columns.getOrNull(column)?.getOrNull(row) != slot) return false
        latestKey = key
        // Copies keep the saved state independent of later changes to the caller's array and
        // lists.
        latestCounts = counts.copyOf()
        pending = Discard(columns.map { it.toList() }, counts.copyOf(), key, revision, column, row, slot, requestId)
        columns[column].removeAt(row)
        // Removing the tile may leave its column empty, so empty columns are dropped.
        columns.removeAll(IsEmptyIntList)
        return true
    }

    fun snapshot(columns: MutableList<MutableList<Int>>, counts: IntArray?, key: String, revision: Long) {
        latestCounts = counts?.copyOf()
        // A new key or null counts means a different hand, so the layout is rebuilt from the
        // counts alone.
        if (key != latestKey || counts == null) {
            pending = null
            latestKey = key
            columns.clear()
            reconcile(columns, counts)
        } else {
            val hidden = pending
            // Keep the tile being discarded out of the hand until the server count drops.
            reconcile(columns, if (hidden == null) counts else counts.copyOf().also { if (it[hidden.slot] >= hidden.counts[hidden.slot]) it[hidden.slot]-- })
        }
    }

    fun resolve(columns: MutableList<MutableList<Int>>, requestId: String, accepted: Boolean): Boolean {
        val hidden = pending ?: return false
        if (requestId != hidden.requestId) return false
        pending = null
        // The hand was rebuilt after the discard began, so there is nothing to restore.
        if (hidden.key != latestKey) return false
        // The rejected tile is kept at its original column and row.
        if (!accepted) { restore(columns, hidden.before); reconcile(columns, latestCounts, hidden.column to hidden.row) }
        return true
    }

    fun reject(columns: MutableList<MutableList<Int>>, requestId: String = ""): Boolean = resolve(columns, requestId, false)

    private fun restore(columns: MutableList<MutableList<Int>>, before: List<List<Int>>) {
        columns.clear()
        columns.addAll(before.map { it.toMutableList() })
    }

    private fun reconcile(columns: MutableList<MutableList<Int>>, counts: IntArray?, preserve: Pair<Int, Int>? = null) {
        if (counts == null) { columns.clear(); return }
        val remaining = IntArray(21) { counts.getOrElse(it) { 0 }.coerceAtLeast(0) }
        // The tile is preserved only if that position holds a valid tile whose count is still
        // above zero.
        val preserved = preserve?.let { columns.getOrNull(it.first)?.getOrNull(it.second) }.takeIf { it != null && it in 0..20 && remaining[it] > 0 }
        preserved?.let { remaining[it]-- }
        // Keep tiles still covered by the counts in their current places.
        columns.forEachIndexed { column, items ->
            val retained = items.mapIndexedNotNull { row, tile -> when { preserved != null && preserve == column to row -> tile; tile in 0 until 21 && remaining[tile] > 0 -> tile.also { remaining[it]-- }; else -> null } }
            items.clear(); items += retained
        }
        columns.removeAll(IsEmptyIntList)
        // Place leftover tiles next to matching ones, or in a new column.
        for (tile in 0 until 21) repeat(remaining[tile]) { columns.firstOrNull { it.size < 4 && tile in it }?.add(0, tile) ?: columns.add(mutableListOf(tile)) }
    }

    private data class Discard(val before: List<List<Int>>, val counts: IntArray, val key: String, val revision: Long, val column: Int, val row: Int, val slot: Int, val requestId: String)
    val hasPending: Boolean get() = pending != null
}

fun canBeginHandDrag(controlHit: Boolean, pendingDiscard: Boolean): Boolean = !controlHit && !pendingDiscard
