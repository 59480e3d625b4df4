/*
 * A predicate that matches a meld motion whose seat and index both equal the given values.
 */
package com.syranor.nativegame

internal class MeldMotionAt(
    private val seat: Int,
    private val index: Int,
) : Function1<GameTableView.MeldMotion, Boolean> {
    override fun invoke(motion: GameTableView.MeldMotion): Boolean = motion.seat == seat && motion.index == index
}
