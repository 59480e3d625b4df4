/*
 * An output clip id and its length, used for expiry and voice delays.
 */
package com.syranor.nativegame

data class GameAudioClip(val id: Int, val durationMs: Long)
