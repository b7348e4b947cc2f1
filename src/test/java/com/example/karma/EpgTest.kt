/*
 * Checks EpgParser and the player screen's guide panel against a generated XMLTV guide whose times
 * are all relative to the current minute. The first test drives the parser directly. The second
 * serves the same guide from a local HTTP server to a playing channel, then reads the shown title,
 * times, progress and upcoming list.
 */
package com.example.karma

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    /**
     * Truncated to the whole minute because XMLTV times carry no milliseconds; only then do parsed
     * times equal minutes(m) exactly.
     */
    private val now = System.currentTimeMillis() / 60000 * 60000
    private fun minutes(m: Int) = now + m * 60000L

    /** XMLTV time [m] minutes from now, written in the zone [offset] ("+0200"). */
    private fun at(m: Int, offset: String) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT$offset") }.format(Date(minutes(m)))

    /**
     * Builds one programme element whose start and stop are written in the given zone offset.
     */
    private fun programme(channel: String, from: Int, to: Int, offset: String, title: String) =
        """<programme start="${at(from, offset)}" stop="${at(to, offset)}" channel="$channel"><title lang="ro">$title</title></programme>"""

    /**
     * Programmes are out of order and mix +0200 and -0500 offsets, so both sorting and zone
     * handling are tested; ant.ro has no display-name, so it must be keyed by its id.
     */
    private val guide = """<?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="pro.ro"><display-name>Pro TV</display-name></channel>
          <channel id="ant.ro"></channel>
          ${programme("pro.ro", 30, 90, "+0200", "Film")}
          ${programme("pro.ro", -30, 30, "-0500", "Stiri")}
          ${programme("pro.ro", 90, 150, "+0200", "Sport")}
          ${programme("pro.ro", -90, -30, "+0200", "Dimineata")}
          ${programme("ant.ro", 60, 120, "-0500", "Mai tarziu")}
        </tv>"""

    @Test
    fun parserGivesProgrammesPerChannelInTimeOrder() {
        val parser = EpgParser()
        val epg = parser.parse(guide)
        assertEquals(setOf("Pro TV", "ant.ro"), epg.keys)
        val pro = epg.getValue("Pro TV")
        assertEquals(listOf("Dimineata", "Stiri", "Film", "Sport"), pro.map { it.title })
        // Stiri was written at -0500 yet must parse to the same instants, now minus 30 and now
        // plus 30 minutes.
        assertEquals(EpgProgram("Stiri", minutes(-30), minutes(30)), pro[1])
        // Only Stiri spans now; Dimineata ended 30 minutes ago and Film starts in 30.
        assertEquals("Stiri", parser.getCurrentProgram(pro)?.title)
        assertEquals(listOf("Film", "Sport"), parser.getNextPrograms(pro).map { it.title })

        val ant = epg.getValue("ant.ro")
        assertNull(parser.getCurrentProgram(ant))
        assertEquals(ant, parser.getNextPrograms(ant))
        // Dimineata alone has ended, so it is neither current nor upcoming.
        assertNull(parser.getCurrentProgram(pro.take(1)))
        assertEquals(emptyList<EpgProgram>(), parser.getNextPrograms(pro.take(1)))
    }

    @Test
    fun playingChannelShowsItsGuide() {
        val activity = Host.launch()
        // Both streams point at port 9 on loopback, so playback never actually loads.
        Host.behindCheck(activity, "#EXTM3U\n#EXTINF:-1,PRO TV HD\nhttp://127.0.0.1:9/pro.ts\n#EXTINF:-1,Kanal D\nhttp://127.0.0.1:9/d.ts")
        activity.findViewById<LinearLayout>(R.id.btnLiveTV).performClick()
        val channels = activity.findViewById<ListView>(R.id.listChannels)
        channels.performItemClick(null, 0, 0)
        val current = activity.findViewById<TextView>(R.id.tvCurrentProgram)
        // No guide has been loaded yet.
        assertEquals("EPG indisponibil", current.text.toString())

        Host.Server(guide).use { server ->
            activity.loadEpg("${server.url}/epg.xml")
            Host.waitUntil(activity) { current.text.toString() == "Stiri" }
        }
        val hours = SimpleDateFormat("HH:mm", Locale.getDefault())
        assertEquals("${hours.format(Date(minutes(-30)))} - ${hours.format(Date(minutes(30)))}",
            activity.findViewById<TextView>(R.id.tvCurrentTime).text.toString())
        // Stiri is 30 of its 60 minutes in, so the bar sits near 50; the range allows for time
        // passing during the test.
        assertTrue(activity.findViewById<ProgressBar>(R.id.epgProgress).progress in 49..51)
        val next = activity.findViewById<LinearLayout>(R.id.nextProgramsContainer)
        assertEquals(listOf("Film", "Sport"), (0 until next.childCount).map { next.getChildAt(it).findViewById<TextView>(R.id.tvNextTitle).text.toString() })
        // Each upcoming row shows only its start time.
        assertEquals(hours.format(Date(minutes(30))), next.getChildAt(0).findViewById<TextView>(R.id.tvNextTime).text.toString())

        // The second channel has no programmes in the guide, so the panel clears.
        channels.performItemClick(null, 1, 0)
        assertEquals("EPG indisponibil", current.text.toString())
        assertEquals(0, next.childCount)
    }
}
