package com.syranor.nativegame

interface GameAudioOutput {
  fun load(name: String): GameAudioClip
  fun onLoaded(listener: ((Int, Int) -> Unit)?)
  /**
   * Returns a stream id. 0 means playback failed.
   */
  fun play(id: Int): Int
  fun stop(stream: Int)
  fun requestFocus(listener: (Int) -> Unit): Boolean
  fun abandonFocus()
  fun release()
}
