/*
 * Starts the full activity and checks that it opens on the lobby with no table. It also checks
 * that turning sound off is saved in native-audio and survives a restart.
 */
package com.syranor.nativegame

import android.content.Context
import com.syranor.nativegame.device.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LobbyTest {
    @Test
    fun lobbyOpensAndKeepsTheSoundSetting() {
        val device = Device().start()
        assertFalse((device.screen as GameTableView).hasTable())
        val prefs = device.activity.getSharedPreferences("native-audio", Context.MODE_PRIVATE)
        device.tap(238f, 195f)
        assertEquals(listOf("click"), device.sounds())
        // Back closes the difficulty picker.
        assertFalse(device.back())
        // The sound button sits centred below the lobby buttons.
        device.tap(400f, 310f)
        assertFalse(prefs.getBoolean("enabled", true))
        device.restart()
        device.tap(238f, 195f)
        // After the restart the same tap plays nothing, because the saved setting is off.
        assertEquals(emptyList<String>(), device.sounds())
        device.back()
        device.tap(400f, 310f)
        assertTrue(prefs.getBoolean("enabled", false))
        device.close()
    }
}
