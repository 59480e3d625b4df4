package com.syranor.nativegame

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LobbyTest {
    private fun tap(activity: GameActivity, x: Float, y: Float) {
        val table = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = SystemClock.uptimeMillis()
            table.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lobbyOpensAndKeepsTheSoundSetting() {
        val first = Robolectric.buildActivity(GameActivity::class.java).setup()
        val table = first.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameTableView
        assertFalse(table.hasTable())
        val prefs = first.get().getSharedPreferences("native-audio", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("enabled", true))
        // The sound button sits centred below the lobby buttons.
        tap(first.get(), 400f, 310f)
        assertFalse(prefs.getBoolean("enabled", true))
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(GameActivity::class.java).setup()
        // A second tap turns sound on again only if the restarted app read it as off.
        tap(second.get(), 400f, 310f)
        assertTrue(prefs.getBoolean("enabled", false))
        second.pause().stop().destroy()
    }
}
