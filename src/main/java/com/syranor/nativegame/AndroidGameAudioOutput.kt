/*
 * Loads each named clip into one SoundPool, plays and stops its streams, and manages a single
 * transient audio-focus request. load returns a pool sample id with the clip's duration, which
 * play then takes; onLoaded reports when a sample is ready. The request kept in focus is the one
 * that abandonFocus later gives back, so requestFocus and abandonFocus are meant to be called in
 * pairs.
 */
package com.syranor.nativegame

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import java.io.File
import java.io.FileNotFoundException

/**
 * Plays the WAV clips in assets through one SoundPool. Each clip is copied once to the cache so the
 * pool loads it by path; a missing asset gives id 0, which never loads.
 */
internal class AndroidGameAudioOutput(private val context: Context) : GameAudioOutput {
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private val pool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build()
    /**
     * Fails at construction with a NullPointerException if the system returns no AudioManager.
     */
    private val manager = context.getSystemService(AudioManager::class.java)!!
    private var focus: AudioFocusRequest? = null

    override fun load(name: String): GameAudioClip {
        val bytes = try {
            context.assets.open("$name.wav").use { it.readBytes() }
        } catch (_: FileNotFoundException) {
            return GameAudioClip(0, 0)
        }
        val file = File(context.cacheDir, "sounds/$name.wav")
        // A cached file is rewritten only when it is missing or its length differs from the asset,
        // so a cached file of the same length is reused as it is.
        if (!file.isFile || file.length() != bytes.size.toLong()) {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        // The pool loads the file in the background and returns a sample id at once. The duration
        // is read from the WAV bytes, not from the pool.
        return GameAudioClip(pool.load(file.path, 1), wavDurationMs(bytes))
    }

    override fun onLoaded(listener: ((Int, Int) -> Unit)?) {
        // Passing null removes the pool listener. Otherwise the adapter drops the SoundPool
        // argument and forwards only the sample id and the load status.
        pool.setOnLoadCompleteListener(listener?.let { { _, id, status -> it(id, status) } })
    }

    /**
     * Full volume on both channels, priority 1, no looping, normal rate. The returned stream id is
     * what stop takes.
     */
    override fun play(id: Int): Int = pool.play(id, 1f, 1f, 1, 0, 1f)

    override fun stop(stream: Int) = pool.stop(stream)

    override fun requestFocus(listener: (Int) -> Unit): Boolean {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { listener(it) }
            .build()
        // Kept before the result is known, so abandonFocus releases this request even when it was
        // not granted.
        focus = request
        return manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun abandonFocus() {
        focus?.let { manager.abandonAudioFocusRequest(it) }
        focus = null
    }

    override fun release() = pool.release()
}
