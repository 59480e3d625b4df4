/*
 * Checks HandLayoutReconciler on plain lists. snapshot turns slot counts into columns of slot
 * numbers under a layout key and revision, while beginDiscard hides one tile until a later
 * snapshot or resolve settles it.
 */
package com.syranor.nativegame

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HandLayoutReconcilerTest {
    /**
     * Counts for 21 slots, 0 to 20, all zero except those given.
     */
    private fun counts(vararg held: Pair<Int, Int>) = IntArray(21).also { array -> held.forEach { (slot, n) -> array[slot] = n } }

    @Test
    fun aPendingDiscardStaysHiddenUntilTheCountDrops() {
        val reconciler = HandLayoutReconciler()
        val columns = mutableListOf<MutableList<Int>>()
        // Equal slots share a column and columns run in slot order: two 3s and one 7 give [[3, 3],
        // [7]].
        reconciler.snapshot(columns, counts(3 to 2, 7 to 1), "k", 1)
        assertEquals(listOf(listOf(3, 3), listOf(7)), columns)
        // Column 0, entry 1 holds slot 3 here, the tile discarded under id a.
        assertTrue(reconciler.beginDiscard(columns, counts(3 to 2, 7 to 1), "k", 1, 0, 1, 3, "a"))
        // A second discard waits for the first.
        assertFalse(reconciler.beginDiscard(columns, counts(3 to 2, 7 to 1), "k", 1, 0, 0, 3, "b"))
        // While the count is still 2, the pending tile stays out of the columns.
        reconciler.snapshot(columns, counts(3 to 2, 7 to 1), "k", 2)
        assertEquals(listOf(listOf(3), listOf(7)), columns)
        // Once the count falls to 1 the hand already lacks that tile, so the columns don't change.
        reconciler.snapshot(columns, counts(3 to 1, 7 to 1), "k", 3)
        assertEquals(listOf(listOf(3), listOf(7)), columns)
        assertTrue(reconciler.resolve(columns, "a", true))
        assertFalse(reconciler.hasPending)
        // The king (slot 20) is discarded like any other tile.
        reconciler.snapshot(columns, counts(3 to 1, 7 to 1, 20 to 1), "k", 4)
        assertTrue(reconciler.beginDiscard(columns, counts(3 to 1, 7 to 1, 20 to 1), "k", 4, 2, 0, 20, "c"))
    }

    @Test
    fun aRefusalRestoresTheTileAndAStaleKeyDoesNot() {
        val reconciler = HandLayoutReconciler()
        val columns = mutableListOf<MutableList<Int>>()
        reconciler.snapshot(columns, counts(1 to 1, 2 to 1), "k", 1)
        assertTrue(reconciler.beginDiscard(columns, counts(1 to 1, 2 to 1), "k", 1, 0, 0, 1, "a"))
        // An id that matches no pending discard returns false and changes nothing.
        assertFalse(reconciler.resolve(columns, "other", false))
        assertTrue(reconciler.resolve(columns, "a", false))
        assertEquals(listOf(listOf(1), listOf(2)), columns)

        assertTrue(reconciler.beginDiscard(columns, counts(1 to 1, 2 to 1), "k", 1, 1, 0, 2, "b"))
        // A new round's layout drops the pending discard, and its late refusal changes nothing.
        reconciler.snapshot(columns, counts(4 to 1), "next", 1)
        assertFalse(reconciler.resolve(columns, "b", false))
        assertEquals(listOf(listOf(4)), columns)
    }

    @Test
    fun aNewKeyLaysTheCountsOutAfreshAndTheSameKeyKeepsTheColumns() {
        val reconciler = HandLayoutReconciler()
        val columns = mutableListOf(mutableListOf(7), mutableListOf(3, 3))
        reconciler.snapshot(columns, counts(3 to 2, 7 to 1), "round1", 1)
        assertEquals(listOf(listOf(3, 3), listOf(7)), columns)
        // Stands for the player rearranging columns by hand.
        columns.reverse()
        reconciler.snapshot(columns, counts(3 to 2, 7 to 1, 9 to 1), "round1", 2)
        // The same key keeps that order and adds the new slot 9 as a column at the end.
        assertEquals(listOf(listOf(7), listOf(3, 3), listOf(9)), columns)
        reconciler.snapshot(columns, counts(3 to 2, 7 to 1, 9 to 1), "round2", 1)
        assertEquals(listOf(listOf(3, 3), listOf(7), listOf(9)), columns)
    }
}
