/*
 * A predicate that is true once now minus a meld motion's start reaches 410.
 */
package com.syranor.nativegame

internal class MeldMotionExpired(
    private val now: Long,
) : Function1<GameTableView.MeldMotion, Boolean> {
    override fun invoke(motion: GameTableView.MeldMotion): Boolean = now - motion.start >= 410L
}
