/*
 * Drives the home, player, settings and info screens past the activation check and checks what
 * they show and store. Each test starts from a launched activity fed the playlist through
 * Host.behindCheck, so no network is used. The helpers read views, adapters and shared
 * preferences, and idle the main looper so posted clicks and toasts land before the assertions.
 */
package com.example.karma

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Port 9 on loopback, so logos and streams never load.
     */
    private val url = "http://127.0.0.1:9/"
    /**
     * Seven entries; the local-file entry is expected to be dropped, leaving six channels.
     */
    private val channelLines = """
        #EXTINF:-1 tvg-logo="${url}pro.png" group-title="News",Pro TV
        ${url}pro.m3u8
        #EXTINF:-1,Antena 1
        ${url}antena.ts
        #EXTINF:-1 group-title="Local",Local file
        /sdcard/local.ts
        #EXTINF:-1 group-title="Kino",Matrix
        ${url}matrix.mp4
        #EXTINF:-1 group-title="Shows",Friends
        ${url}friends.mp4
        #EXTINF:-1 group-title="FM",Kiss FM
        ${url}kiss.mp3
        #EXTINF:-1 group-title="Film Vechi",Old Movie
        ${url}old.mp4
    """.trimIndent()
    /**
     * The header names the playlist, expiry and trial days, and maps the Kino, Shows and FM groups
     * to movies, series and radio; the case differs, so the matching is expected to ignore case.
     */
    private val playlist = "#EXTM3U x-playlist-name=\"Test List\" x-expiry=\"2027-01-31\" x-trial-days=\"5\" " +
        "x-movie=\"kino\" x-series=\"shows\" x-radio=\"fm\"\n" + channelLines
    private lateinit var activity: MainActivity

    @Before
    fun startBehindCheck() {
        activity = Host.launch()
        Host.behindCheck(activity, playlist)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun list(id: Int) = activity.findViewById<ListView>(id)
    /**
     * Reads the adapter's current items, so it reflects filters and searches at once.
     */
    private fun channelNames() = list(R.id.listChannels).adapter.let { a -> (0 until a.count).map { (a.getItem(it) as Channel).name } }
    private fun categories() = list(R.id.listCategories).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }
    private fun clickItem(id: Int, position: Int) { list(id).performItemClick(null, position, 0); idle() }
    /**
     * Builds a fresh row from the adapter, so its number column shows the current favourite state.
     */
    private fun rowNumber(position: Int) = list(R.id.listChannels).let { it.adapter.getView(position, null, it) }.findViewById<TextView>(R.id.channelNumber)
    private fun player() = Host.field(activity, "player") as ExoPlayer
    private fun idle() = shadowOf(activity.mainLooper).idle()
    /**
     * Idles first so that a toast posted by the click has been shown.
     */
    private fun toast(): String { idle(); return ShadowToast.getTextOfLatestToast().toString() }
    private fun prefs(name: String) = activity.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun dialogView() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view

    @Test
    fun playlistIsParsedAndShownOnHome() {
        // Ids follow playlist order, a missing logo becomes empty and a missing group becomes
        // General.
        assertEquals(listOf(
            Channel(0, "Pro TV", "${url}pro.png", "News", "${url}pro.m3u8"),
            Channel(1, "Antena 1", "", "General", "${url}antena.ts")
        ), (Host.field(activity, "channels") as List<*>).take(2))
        assertEquals(6, (Host.field(activity, "channels") as List<*>).size)
        assertTrue(shown(R.id.homeLayout))
        assertEquals("Current playlist: Test List", text(R.id.tvHomePlaylsit))
        assertEquals("⏳ Expires on: 2027-01-31", text(R.id.tvHomeExpiry))
        // The MAC is the first twelve hex digits of ANDROID_ID 0123456789abcdef, written as
        // colon-separated pairs.
        assertEquals("Your MAC: 01:23:45:67:89:ab", text(R.id.tvHomeMAC))
        click(R.id.btnHomeLanguage)
        assertEquals("Language coming soon!", toast())
    }

    @Test
    fun contentTypesPickChannelsByThePlaylistsKeywordsElseTheBuiltInOnes() {
        // Live TV takes everything the header keywords do not claim, so Film Vechi stays there.
        val expected = mapOf(R.id.btnLiveTV to listOf("Pro TV", "Antena 1", "Old Movie"), R.id.btnMovies to listOf("Matrix"),
            R.id.btnSeries to listOf("Friends"), R.id.btnRadios to listOf("Kiss FM"))
        for ((button, names) in expected) {
            click(R.id.btnSideHome)
            click(button)
            assertEquals(names, channelNames())
        }
        // The trial line comes from x-trial-days=5.
        assertEquals(listOf("Test List", "Expira: 2027-01-31", "5 zile ramase"),
            listOf(text(R.id.tvHeaderPlaylist), text(R.id.tvHeaderExpiry), text(R.id.tvHeaderTrial)))

        // Without header keywords the built-in rules apply: Film Vechi moves to movies, and Kino,
        // Shows and FM fall back to live.
        Host.behindCheck(activity, "#EXTM3U\n$channelLines")
        click(R.id.btnMovies)
        assertEquals(listOf("Old Movie"), channelNames())
        click(R.id.btnSideHome)
        click(R.id.btnLiveTV)
        assertEquals(listOf("Pro TV", "Antena 1", "Matrix", "Friends", "Kiss FM"), channelNames())
    }

    @Test
    fun categoryClickAndSearchFilterTheChannels() {
        click(R.id.btnLiveTV)
        // Toate comes first, then the categories in alphabetical order, so News is at index 3.
        assertEquals(listOf("Toate", "Film Vechi", "General", "News"), categories())
        clickItem(R.id.listCategories, 3)
        assertEquals(listOf("Pro TV"), channelNames())
        assertEquals("  ▶  News", text(R.id.tvHeaderCategory))
        // Choosing a category filters the channels but leaves the category list as it was.
        assertEquals(listOf("Toate", "Film Vechi", "General", "News"), categories())
        clickItem(R.id.listCategories, 0)
        // Search runs over the chosen category, here Toate again, and ignores case.
        activity.findViewById<EditText>(R.id.etSearch).setText("ANT")
        assertEquals(listOf("Antena 1"), channelNames())

        click(R.id.btnSideHome)
        click(R.id.btnMovies)
        activity.findViewById<EditText>(R.id.etSearch).setText("mat")
        assertEquals(listOf("Matrix"), channelNames())
    }

    @Test
    fun channelClickPlaysItsStream() {
        click(R.id.btnLiveTV)
        clickItem(R.id.listChannels, 0)
        // The player is handed the channel's URL and starts playing.
        assertEquals("${url}pro.m3u8", player().currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("Pro TV", text(R.id.tvNowPlaying))
        assertTrue(player().playWhenReady)

        click(R.id.btnSideHome)
        assertTrue(shown(R.id.homeLayout))
        // Leaving the player pauses it rather than only hiding it.
        assertFalse(player().playWhenReady)
        click(R.id.btnLiveTV)
        clickItem(R.id.listChannels, 1)
        // Logout from the player also pauses and returns home.
        click(R.id.btnLogout)
        assertTrue(shown(R.id.homeLayout))
        assertFalse(player().playWhenReady)
    }

    @Test
    fun favouritesAreToggledKeptAndListed() {
        click(R.id.btnLiveTV)
        click(R.id.btnSideFavorites)
        assertEquals("❤️", text(R.id.tvSideFavoritesIcon))
        // In favourites mode the number column shows a heart instead of the channel number.
        assertEquals("🤍", rowNumber(0).text)
        rowNumber(0).performClick()
        assertEquals("❤️", rowNumber(0).text)
        // Favourites are stored as stream URLs, so they survive a new launch.
        assertEquals(setOf("${url}pro.m3u8"), prefs("karma_favorites").getStringSet("favorites", null))
        clickItem(R.id.listChannels, 1)
        // A row click in favourites mode does not start playback.
        assertEquals(null, player().currentMediaItem)

        activity = Host.launch()
        Host.behindCheck(activity, playlist)
        click(R.id.btnLiveTV)
        // With a favourite stored, a Favorite category appears right after Toate.
        assertEquals("❤️ Favorite", categories()[1])
        clickItem(R.id.listCategories, 1)
        assertEquals(listOf("Pro TV"), channelNames())

        click(R.id.btnSideHome)
        click(R.id.btnMovies)
        clickItem(R.id.listCategories, 1)
        // Movies has no favourites, so the choice is refused and the list falls back to Toate.
        assertEquals("Nu ai canale favorite!", toast())
        assertEquals("  ▶  Toate", text(R.id.tvHeaderCategory))
        assertEquals(listOf("Matrix"), channelNames())

        click(R.id.btnSideHome)
        click(R.id.btnLiveTV)
        click(R.id.btnSideFavorites)
        rowNumber(0).performClick()
        assertEquals("🤍", rowNumber(0).text)
        // Removing the last favourite leaves an empty set, not a missing key.
        assertEquals(emptySet<String>(), prefs("karma_favorites").getStringSet("favorites", null))
        click(R.id.btnSideFavorites)
        assertEquals("♡", text(R.id.tvSideFavoritesIcon))
        // Leaving favourites mode restores the row number, with position 0 shown as 1.
        assertEquals("1", rowNumber(0).text)
    }

    @Test
    fun fullscreenHidesAndShowsThePanels() {
        click(R.id.btnLiveTV)
        val panels = listOf(R.id.headerLayout, R.id.listCategories, R.id.epgLayout, R.id.channelsColumn)
        click(R.id.btnSideFullscreen)
        // Fullscreen hides the header, categories, guide and channel column but keeps the video.
        assertTrue(panels.none { shown(it) } && shown(R.id.playerView))
        click(R.id.btnSideFullscreen)
        assertTrue(panels.all { shown(it) })
        click(R.id.playerView)
        // After the panels are shown again, two taps on the video hide them once more.
        click(R.id.playerView)
        assertTrue(panels.none { shown(it) })
    }

    @Test
    fun settingsDialogStoresItsChoicesAndChecksThePin() {
        click(R.id.btnHomeSettings)
        val settings = ShadowAlertDialog.getLatestAlertDialog()
        val view = dialogView()
        view.findViewById<Switch>(R.id.switchLockMac).performClick()
        view.findViewById<Button>(R.id.btnMediaCodec).performClick()
        // Each choice opens a list dialog; item 1 is Player 2, and item 2 of the sort list is Z-A.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Player 2", view.findViewById<Button>(R.id.btnMediaCodec).text)
        view.findViewById<Button>(R.id.btnSortCategories).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        // These three keys are all of karma_settings at this point, so the choices write nothing
        // else.
        assertEquals(mapOf("lock_mac" to true, "media_codec" to "Player 2", "sort_categories" to "Z-A"), prefs("karma_settings").all)

        // A 4-digit PIN is accepted and a 3-digit one refused; the stored PIN stays 1234.
        for ((pin, message) in listOf("1234" to "PIN schimbat!", "123" to "PIN-ul trebuie sa aiba 4 cifre!")) {
            view.findViewById<Button>(R.id.btnChangePIN).performClick()
            (dialogView() as EditText).setText(pin)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(message, toast())
        }
        assertEquals("1234", prefs("karma_settings").getString("pin", null))
        view.findViewById<Button>(R.id.btnSettingsClose).performClick()
        // Closing dismisses the settings dialog itself, not only the last list dialog.
        assertFalse(settings.isShowing)
    }

    @Test
    fun infoDialogShowsTheDevicesPlaylist() {
        click(R.id.btnHomeInfo)
        val view = dialogView()
        // Shows the same MAC, playlist name, expiry and trial as the home screen.
        assertEquals(listOf("01:23:45:67:89:ab", "Test List", "2027-01-31", "5 zile ramase"),
            listOf(R.id.tvInfoMac, R.id.tvInfoPlaylist, R.id.tvInfoExpiry, R.id.tvInfoTrial).map { view.findViewById<TextView>(it).text.toString() })
        view.findViewById<Button>(R.id.btnInfoClose).performClick()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun changePlaylistSavesTheServerThatTheNextCheckAsks() {
        Host.Server("no playlist").use { server ->
            click(R.id.btnHomeChangePlaylist)
            val input = dialogView() as EditText
            // The dialog starts with the stored server.
            assertEquals(Host.CLOSED_SERVER, input.text.toString())
            // The padding spaces are trimmed before saving.
            input.setText(" ${server.url} ")
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals("Server salvat! Restart aplicatia.", toast())
            assertEquals(server.url, prefs("myplayer").getString("custom_server", null))
            click(R.id.btnHomeRefresh)
            Host.waitUntil(activity) { shown(R.id.notActivatedLayout) }
            // The check asks the saved server once, with the MAC's colons replaced by dashes; a
            // reply that is no playlist leaves the device not activated.
            assertEquals(listOf("/api/playlist?mac=01-23-45-67-89-ab"), server.asked)
        }
        // The not-activated screen offers the same server dialog, and an empty entry is saved from
        // there.
        click(R.id.btnSettings)
        (dialogView() as EditText).setText("")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // server = null keeps whatever that dialog stored, and the new launch still ends not
        // activated.
        val restarted = Host.launch(server = null)
        assertEquals(R.id.notActivatedLayout, Host.visibleScreen(restarted))
    }

    @Test
    fun powerButtonsFinishTheApp() {
        // Both the home and the not-activated power buttons finish the activity.
        click(R.id.btnHomePower)
        assertTrue(activity.isFinishing)
        val refused = Host.launch()
        refused.findViewById<View>(R.id.btnNotActivatedPower).performClick()
        assertTrue(refused.isFinishing)
    }
}
