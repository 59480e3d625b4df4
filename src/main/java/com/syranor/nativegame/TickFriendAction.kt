/*
 * Wraps activity.tickFriend(room) as a function that takes no arguments, for the given room.
 */
package com.syranor.nativegame

internal class TickFriendAction(private val activity: GameActivity, private val room: FriendRoom) : () -> Unit { override fun invoke() { activity.tickFriend(room) } }
