/*
 * Tests wavDurationMs on RIFF/WAVE bytes built in memory. It reads the fmt and data chunks and
 * gives 1000 ms for bytes that aren't a wave file or are cut short.
 */
package com.syranor.nativegame

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class WavDurationTest {
    /**
     * A chunk is its four-byte id, a little-endian size, then the body, which may be longer than
     * size to hold padding.
     */
    private fun chunk(id: String, size: Int, body: ByteArray = ByteArray(size)): ByteArray =
        ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).putInt(size).put(body).array()

    private fun wav(vararg chunks: ByteArray): ByteArray {
        val body = chunks.fold("WAVE".toByteArray()) { all, next -> all + next }
        return ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(body.size).put(body).array()
    }

    /**
     * PCM, one channel, 44100 Hz, 8 bits: 44100 bytes per second, so 88200 data bytes give 2000
     * ms.
     */
    private val format = chunk("fmt ", 16, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(1).putShort(1).putInt(44100).putInt(44100).putShort(1).putShort(8).array())

    @Test
    fun durationComesFromTheHeader() {
        assertEquals(2000L, wavDurationMs(wav(format, chunk("data", 88200))))
        // One byte more rounds up.
        assertEquals(1001L, wavDurationMs(wav(format, chunk("data", 44101))))
        assertEquals(1000L, wavDurationMs("not a wave file".toByteArray()))
    }

    @Test
    fun anOddChunkIsPaddedBeforeTheNext() {
        // A 3-byte list chunk takes 4 bytes; the data chunk after it must still be found.
        val odd = chunk("LIST", 3, ByteArray(4))
        assertEquals(500L, wavDurationMs(wav(format, odd, chunk("data", 22050))))
    }

    @Test
    fun aTruncatedFileFallsBackToOneSecond() {
        val whole = wav(format, chunk("data", 4410))
        assertEquals(100L, wavDurationMs(whole))
        // Cutting 10 bytes leaves the data chunk shorter than its stated size.
        assertEquals(1000L, wavDurationMs(whole.copyOf(whole.size - 10)))
    }
}
