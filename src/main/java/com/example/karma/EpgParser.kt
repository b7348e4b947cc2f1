/*
 * Turns XMLTV text into time-sorted programme lists per channel and answers which programme is on
 * now or still to come. parse walks the XML with a pull parser and carries the current channel and
 * programme attributes in local variables from event to event. The two query methods only compare
 * against the system clock and expect lists in start order, as parse returns them.
 */
package com.example.karma

import android.util.Xml
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/** Reads an XMLTV guide into programmes per channel, keyed by the channel's display-name (else its id). */
class EpgParser {

    fun parse(content: String): Map<String, List<EpgProgram>> {
        val names = mutableMapOf<String, String>()
        val programs = mutableMapOf<String, MutableList<EpgProgram>>()
        val timeFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val parser = Xml.newPullParser()
        parser.setInput(content.reader())

        // Shared across events: a channel element sets channelId for its display-name, and each
        // programme element overwrites it with its own channel attribute.
        var channelId = ""
        var start = ""
        var stop = ""
        var title: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Checked before the START_TAG filter below; a programme is built only at its closing
            // tag, once its title has been read.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                try {
                    // A missing or malformed start or stop throws ParseException, so only that
                    // programme is skipped; a missing title becomes an empty one.
                    val program = EpgProgram(title ?: "", timeFormat.parse(start).time, timeFormat.parse(stop).time)
                    programs.getOrPut(channelId) { mutableListOf() }.add(program)
                } catch (e: ParseException) {
                }
            }
            // Only start tags go further; getOrPut keeps a channel's first display-name, and the
            // null check keeps a programme's first title.
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "channel" -> channelId = parser.getAttributeValue(null, "id") ?: ""
                "display-name" -> names.getOrPut(channelId) { parser.nextText().trim() }
                "programme" -> {
                    channelId = parser.getAttributeValue(null, "channel") ?: ""
                    start = parser.getAttributeValue(null, "start") ?: ""
                    stop = parser.getAttributeValue(null, "stop") ?: ""
                    title = null
                }
                "title" -> if (title == null) title = parser.nextText().trim()
            }
        }
        // Channels with no display-name keep their id as key; if two ids share a name, the later
        // entry wins.
        return programs.entries.associate { (id, list) -> (names[id] ?: id) to list.sortedBy { it.startTime } }
    }

    /**
     * Start is inclusive and end exclusive, so a programme ending exactly now is no longer
     * current.
     */
    fun getCurrentProgram(programs: List<EpgProgram>): EpgProgram? {
        val now = System.currentTimeMillis()
        return programs.firstOrNull { now >= it.startTime && now < it.endTime }
    }

    /**
     * Keeps input order and leaves out the programme now on, since its start is not after now.
     */
    fun getNextPrograms(programs: List<EpgProgram>): List<EpgProgram> {
        val now = System.currentTimeMillis()
        return programs.filter { it.startTime > now }
    }
}
