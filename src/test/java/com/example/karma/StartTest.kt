/*
 * Checks what a fresh launch shows when activation fails, and that the activity releases its
 * player and wake lock on destroy. Launches go through Host, with the stored server set either to
 * a closed port or to a local server that answers without a playlist.
 */
package com.example.karma

import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Only the not-activated layout shows; home and player stay gone.
     */
    private fun assertNotActivated(activity: MainActivity) {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notActivatedLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerLayout).visibility)
    }

    @Test
    fun startWithNoServerListeningShowsNotActivatedWithTheMac() {
        val controller = Host.start()
        val activity = controller.get()
        assertNotActivated(activity)
        // Both MAC lines derive from the seeded ANDROID_ID.
        assertEquals("Your MAC: 01:23:45:67:89:ab", activity.findViewById<TextView>(R.id.tvMacAddress).text.toString())
        assertEquals("MAC 01:23:45:67:89:ab", activity.findViewById<TextView>(R.id.tvMacBottom).text.toString())
        val player = Host.field(activity, "player") as ExoPlayer
        // The player exists from startup and is attached to the view even before activation.
        assertSame(player, activity.findViewById<PlayerView>(R.id.playerView).player)
        // A wake lock is held while the activity runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Going through pause, stop and destroy must release both the wake lock and the player.
        controller.pause().stop().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(player.isReleased)
    }

    @Test
    fun serverAnsweringWithoutPlaylistRefusesActivation() {
        Host.Server("device not registered").use { server ->
            val activity = Host.launch(server = server.url)
            assertNotActivated(activity)
            // Exactly one request is made, carrying the MAC with dashes.
            assertEquals(listOf("/api/playlist?mac=01-23-45-67-89-ab"), server.asked)
        }
    }
}
