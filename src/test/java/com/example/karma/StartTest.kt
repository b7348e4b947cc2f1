package com.example.karma

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun assertNotActivated(activity: MainActivity) {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notActivatedLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerLayout).visibility)
    }

    @Test
    fun startWithNoServerListeningShowsNotActivatedWithTheMac() {
        val activity = Host.launch()
        assertNotActivated(activity)
        assertEquals("Your MAC: 01:23:45:67:89:ab", activity.findViewById<TextView>(R.id.tvMacAddress).text.toString())
        assertEquals("MAC 01:23:45:67:89:ab", activity.findViewById<TextView>(R.id.tvMacBottom).text.toString())
    }

    @Test
    fun serverAnsweringWithoutPlaylistRefusesActivation() {
        Host.Server("device not registered").use { server ->
            val activity = Host.launch(server = server.url)
            assertNotActivated(activity)
            assertEquals(listOf("/api/playlist?mac=01-23-45-67-89-ab"), server.asked)
        }
    }
}
