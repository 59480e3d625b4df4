/*
 * Declares JNI entry points into the syranor_jni library. Games are addressed by a Long id from
 * create or restore; the other calls take that id, and all but destroy return a string.
 */
package com.syranor.nativegame

internal object NativeCalls {
    init {
        // Runs once, when NativeCalls is first used; a load failure surfaces as
        // UnsatisfiedLinkError there.
        System.loadLibrary("syranor_jni")
    }

    external fun create(seed: Long, ai: Boolean): Long
    external fun restore(snapshot: String): Long
    external fun destroy(id: Long)
    external fun snapshot(id: Long): String
    external fun ready(id: Long, seat: Int, ready: Boolean): String
    external fun observe(id: Long, viewer: Int): String
    external fun apply(id: Long, seat: Int, action: String): String
    external fun recommend(id: Long, seat: Int): String
    external fun recommendAi(id: Long, seat: Int): String
    external fun step(id: Long, viewer: Int): String
    external fun configureAi(id: Long, config: String): String
    external fun attachModel(id: Long, config: String): String
    external fun chooseXiahuo(id: Long, seat: Int, group: String): String
}
