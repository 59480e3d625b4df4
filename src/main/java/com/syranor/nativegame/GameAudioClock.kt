/*
 * Time source and scheduler; cancel takes the posted Runnable instance.
 */
package com.syranor.nativegame

interface GameAudioClock {
  fun now(): Long
  fun post(task: Runnable, delayMs: Long)
  fun cancel(task: Runnable)
}
