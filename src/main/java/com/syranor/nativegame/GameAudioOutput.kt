/*
 * Declares the audio backend GameAudio drives and reads clip lengths from WAV headers.
 */
package com.syranor.nativegame

interface GameAudioOutput {
  fun load(name: String): GameAudioClip
  /**
   * Callbacks receive clip id and load status; close passes null to detach.
   */
  fun onLoaded(listener: ((Int, Int) -> Unit)?)
  /**
   * GameAudio treats a returned 0 as no stream started.
   */
  fun play(id: Int): Int
  fun stop(stream: Int)
  fun requestFocus(listener: (Int) -> Unit): Boolean
  fun abandonFocus()
  fun release()
}

/**
 * Unsigned 32-bit little-endian value at offset.
 */
private fun readWord(bytes: ByteArray, offset: Int): Long =
    (bytes[offset].toLong() and 0xFF) or
        ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
        ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
        ((bytes[offset + 3].toLong() and 0xFF) shl 24)

/**
 * Walks the chunks after the 12-byte header, taking the byte rate from fmt and summing data chunk
 * sizes; a bad header or missing rate or data gives 1000 ms.
 */
internal fun wavDurationMs(bytes: ByteArray): Long {
    if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return 1000L
    var offset = 12
    var byteRate = 0L
    var dataBytes = 0L
    while (offset + 8 <= bytes.size) {
        val chunkSize = readWord(bytes, offset + 4)
        // Chunks are padded to an even length.
        val next = offset + 8 + chunkSize + (chunkSize and 1)
        // A chunk claiming more bytes than remain aborts with the default.
        if (chunkSize > bytes.size - offset - 8) return 1000L
        when (String(bytes, offset, 4, Charsets.US_ASCII)) {
            "fmt " -> if (chunkSize >= 12) byteRate = readWord(bytes, offset + 16)
            "data" -> dataBytes += chunkSize
        }
        offset = next.toInt()
    }
    // Rounds up and clamps to 1..5000 ms: 88200 data bytes at 44100 bytes per second give 2000.
    return if (byteRate <= 0 || dataBytes <= 0) 1000L else ((dataBytes * 1000 + byteRate - 1) / byteRate).coerceIn(1L, 5000L)
}
