/*
 * Runs an IPTV-style player screen that identifies the device by an ID shaped like a MAC address,
 * asks a configurable server for an M3U playlist and an EPG location, and lets the user browse and
 * play the channels with ExoPlayer. Control starts in onCreate, which wires the views and calls
 * checkMac; a playlist reply is parsed by parseM3U into channels, and the home screen then picks a
 * content type that showPlayer uses to narrow channels into contentChannels. Search text and
 * category picks narrow that further into filteredChannels through filterChannels, which
 * updateChannelList renders and playChannel plays. Three screens (not activated, home, player) are
 * swapped by toggling visibility, and shared state lives in the activity's fields, touched on the
 * UI thread except for EPG parsing on a worker thread.
 */
package com.example.karma

import android.app.AlertDialog
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    /**
     * Every channel accepted from the last parsed playlist, in playlist order; parseM3U replaces
     * it wholesale.
     */
    private var channels = listOf<Channel>()
    /**
     * What the channel list shows and what item positions index into: contentChannels narrowed by
     * search text and selected category.
     */
    private var filteredChannels = listOf<Channel>()
    /**
     * channels narrowed by showPlayer to the content type in categoryFilter; the base that
     * filterChannels and updateCategories work from.
     */
    private var contentChannels = listOf<Channel>()
    private var categories = listOf<String>()
    /**
     * Holds either a category name from the playlist or one of two sentinels: "Toate" matches
     * every channel and "❤️ Favorite" matches channels whose URL is in favoriteUrls.
     */
    private var selectedCategory = "Toate"
    private var currentChannel: Channel? = null
    /**
     * Program lists keyed by whatever keys epgParser.parse produces; written on the loader thread
     * in loadEpg and matched loosely against channel names in updateEpgDisplay.
     */
    private var epgData: Map<String, List<EpgProgram>> = emptyMap()
    private val epgParser = EpgParser()
    private val client = OkHttpClient()
    private var macAddress = "00:00:00:00:00:00"
    private var playlistName = ""
    private var playlistExpiry = ""
    private var trialDaysLeft = ""
    /**
     * One of live, movie, series or radio, set by the home buttons before showPlayer runs; any
     * other value takes the live branch there.
     */
    private var categoryFilter = "live"
    /**
     * Favorites are keyed by stream URL, so two entries with the same URL share one favorite
     * state.
     */
    private var favoriteUrls = mutableSetOf<String>()
    private var isFullscreen = false
    private var favoritesMode = false
    /**
     * Comma-separated keyword lists read from the playlist header; an empty value makes showPlayer
     * use its built-in defaults.
     */
    private var liveKeywords = ""
    private var movieKeywords = ""
    private var seriesKeywords = ""
    private var radioKeywords = ""
    /**
     * Partial wake lock taken in onCreate and released in onDestroy.
     */
    private var wakeLock: android.os.PowerManager.WakeLock? = null
    private val SERVER_URL = "http://playlist-host.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Immersive fullscreen
        window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                )

        // Init player
        player = ExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.playerView).player = player

        // Click pe player pentru fullscreen
        var lastClickTime = 0L
        // lastClickTime is captured by this listener and survives between taps. With taps at 0,
        // 200 and 350 ms, the second (200 ms gap) and the third (150 ms gap) each toggle
        // fullscreen, because every tap updates lastClickTime.
        findViewById<PlayerView>(R.id.playerView).setOnClickListener {
            val clickTime = System.currentTimeMillis()
            if (clickTime - lastClickTime < 300) {
                // double tap → fullscreen
                toggleFullscreen()
            }
            lastClickTime = clickTime
        }

        // Keep the CPU awake
        val pm = getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
        wakeLock = pm.newWakeLock(
            android.os.PowerManager.PARTIAL_WAKE_LOCK,
            "KarmaIPTV::WakeLock"
        )
        // acquire() is called without a timeout, so the lock stays held until onDestroy releases
        // it.
        wakeLock?.acquire()

        // Get MAC address
        macAddress = getMacAddress()
        findViewById<TextView>(R.id.tvMacAddress).text = "Your MAC: $macAddress"
        findViewById<TextView>(R.id.tvMacBottom).text = "MAC $macAddress"

        // Button listeners
        findViewById<Button>(R.id.btnReload).setOnClickListener {
            checkMac()
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            showChangePlaylistDialog()
        }
        // Logout duce la ecranul home
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            showHome()
        }

        // finishAffinity closes this activity together with any activities below it in the task.
        findViewById<Button>(R.id.btnNotActivatedPower).setOnClickListener {
            finishAffinity()
        }

        // Side button home
        findViewById<LinearLayout>(R.id.btnSideHome).setOnClickListener {
            showHome()
        }

        // Side button fullscreen
        findViewById<LinearLayout>(R.id.btnSideFullscreen).setOnClickListener {
            toggleFullscreen()
        }

        // Side button favorites - toggle mode + inima
        findViewById<LinearLayout>(R.id.btnSideFavorites).setOnClickListener {
            // Favorites mode changes only how rows render and whether a row tap plays; it does not
            // change which channels are listed, so only updateChannelList is needed here.
            favoritesMode = !favoritesMode
            val icon = findViewById<TextView>(R.id.tvSideFavoritesIcon)
            if (favoritesMode) {
                icon.text = "❤️"
                icon.setTextColor(android.graphics.Color.RED)
            } else {
                icon.text = "♡"
                icon.setTextColor(android.graphics.Color.WHITE)
            }
            updateChannelList()
        }

        // Search
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            // Runs after every edit, recomputing filteredChannels from contentChannels.
            override fun afterTextChanged(s: Editable?) { filterChannels() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Favorites are loaded before checkMac so updateCategories can decide whether to offer the
        // favorites category once the player opens.
        loadFavorites()
        checkMac()
    }

    /**
     * Cuts ANDROID_ID into two-character groups, keeps the first six and joins them with colons:
     * an ID of 1a2b3c4d5e6f7a8b becomes 1a:2b:3c:4d:5e:6f. An ID shorter than twelve characters
     * yields fewer groups, and a null ID gives the fixed default.
     */
    private fun getMacAddress(): String {
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        return deviceId?.chunked(2)?.take(6)?.joinToString(":") ?: "00:00:00:00:00:00"
    }

    /**
     * Asks the server for this device's playlist, then for its EPG location. The server is read
     * from the myplayer preferences on every call, so a value saved by showChangePlaylistDialog is
     * used by the next reload or refresh. The MAC is sent with dashes, so 1a:2b:3c becomes
     * 1a-2b-3c.
     */
    private fun checkMac() {
        val sharedPref = getSharedPreferences("myplayer", MODE_PRIVATE)
        val customServer = sharedPref.getString("custom_server", SERVER_URL) ?: SERVER_URL
        val url = "$customServer/api/playlist?mac=${macAddress.replace(":", "-")}"
        // Request.Builder.url throws IllegalArgumentException for a string it cannot parse as an
        // HTTP URL, such as a saved server value without a scheme; that case goes straight to the
        // not-activated screen.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            showNotActivated()
            return
        }
        Log.d("KARMA", "Using server: $customServer")

        client.newCall(request).enqueue(object : okhttp3.Callback {
            // OkHttp runs callbacks on its own threads, so every view change is posted with
            // runOnUiThread.
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread { showNotActivated() }
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // The body can be read only once, so it is read here on the callback thread before
                // switching to the UI thread.
                val body = response.body?.string() ?: ""
                runOnUiThread {
                    // A reply counts as a playlist only if it contains the M3U header marker
                    // somewhere; any other reply, including an error page, shows the not-activated
                    // screen.
                    if (body.contains("#EXTM3U")) {
                        parseM3U(body)
                        val epgRequest = Request.Builder()
                            .url("$customServer/api/epg?mac=${macAddress.replace(":", "-")}")
                            .build()
                        // The EPG lookup is queued and showHome runs right after, so the home
                        // screen appears before EPG data exists; updateEpgDisplay shows its
                        // fallback until loadEpg finishes.
                        client.newCall(epgRequest).enqueue(object : okhttp3.Callback {
                            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                                runOnUiThread {
                                    showToast("Eroare: ${e.message}")
                                }
                            }
                            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                                // Expects a JSON object with an epg_url string; a missing key or a
                                // non-JSON body throws, is ignored, and leaves epgData as it was.
                                val json = response.body?.string() ?: ""
                                try {
                                    val epgUrl = org.json.JSONObject(json).getString("epg_url")
                                    if (epgUrl.isNotEmpty()) loadEpg(epgUrl)
                                } catch (e: Exception) {}
                            }
                        })
                        showHome()
                    } else {
                        showNotActivated()
                    }
                }
            }
        })
    }

    /**
     * The three layouts are exclusive, and each show method sets all three so no earlier screen
     * stays visible.
     */
    public fun showNotActivated() {
        findViewById<android.widget.ScrollView>(R.id.notActivatedLayout).visibility = View.VISIBLE
        findViewById<android.view.View>(R.id.homeLayout).visibility = View.GONE
        findViewById<android.view.View>(R.id.playerLayout).visibility = View.GONE
    }

    /**
     * Pauses playback because the player layout is hidden, refreshes the playlist labels from
     * fields set by parseM3U, and registers the home button listeners again on every call,
     * replacing the earlier ones.
     */
    private fun showHome() {
        findViewById<android.widget.ScrollView>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<android.view.View>(R.id.playerLayout).visibility = View.GONE
        findViewById<android.view.View>(R.id.homeLayout).visibility = View.VISIBLE
        player.pause()

        findViewById<android.widget.TextView>(R.id.tvHomePlaylsit).text = "Current playlist: $playlistName"
        findViewById<android.widget.TextView>(R.id.tvHomeExpiry).text = "⏳ Expires on: $playlistExpiry"
        findViewById<android.widget.TextView>(R.id.tvHomeMAC).text = "Your MAC: $macAddress"

        // Butoane
        findViewById<LinearLayout>(R.id.btnLiveTV).setOnClickListener {
            // categoryFilter must be set before showPlayer, which reads it to choose
            // contentChannels.
            categoryFilter = "live"
            showPlayer()
        }
        findViewById<LinearLayout>(R.id.btnMovies).setOnClickListener {
            categoryFilter = "movie"
            showPlayer()
        }
        findViewById<LinearLayout>(R.id.btnSeries).setOnClickListener {
            categoryFilter = "series"
            showPlayer()
        }
        findViewById<LinearLayout>(R.id.btnRadios).setOnClickListener {
            categoryFilter = "radio"
            showPlayer()
        }
        findViewById<Button>(R.id.btnHomeRefresh).setOnClickListener {
            checkMac()
        }
        findViewById<Button>(R.id.btnHomeChangePlaylist).setOnClickListener {
            showChangePlaylistDialog()
        }
        findViewById<Button>(R.id.btnHomeLanguage).setOnClickListener {
            showToast("Language coming soon!")
        }
        findViewById<Button>(R.id.btnHomeSettings).setOnClickListener {
            showSettingsDialog()
        }
        findViewById<Button>(R.id.btnHomeInfo).setOnClickListener {
            showInfoDialog()
        }
        findViewById<Button>(R.id.btnHomePower).setOnClickListener {
            finishAffinity()
        }
    }

    /**
     * Stores a server base URL under custom_server in the myplayer preferences; nothing is
     * reloaded here, and checkMac picks up the new value on its next call. The value is trimmed
     * but not checked.
     */
    private fun showChangePlaylistDialog() {
        val sharedPref = getSharedPreferences("myplayer", MODE_PRIVATE)
        val currentServer = sharedPref.getString("custom_server", SERVER_URL) ?: SERVER_URL

        val input = EditText(this).apply {
            setText(currentServer)
            setTextColor(android.graphics.Color.WHITE)
            setBackgroundColor(android.graphics.Color.DKGRAY)
            setPadding(20, 20, 20, 20)
        }

        AlertDialog.Builder(this)
            .setTitle("Change Playlist / Server URL")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val newUrl = input.text.toString().trim()
                sharedPref.edit().putString("custom_server", newUrl).apply()
                showToast("Server salvat! Restart aplicatia.")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Opens the player screen for the content type in categoryFilter. It resets the category to
     * Toate and leaves favorites mode, then rebuilds contentChannels and filteredChannels before
     * calling updateCategories and updateChannelList, since both read them.
     */
    private fun showPlayer() {
        selectedCategory = "Toate"
        favoritesMode = false
        findViewById<TextView>(R.id.tvSideFavoritesIcon).text = "♡"
        findViewById<TextView>(R.id.tvSideFavoritesIcon).setTextColor(android.graphics.Color.WHITE)
        Log.d("KARMA", "categoryFilter: $categoryFilter")
        Log.d("KARMA", "liveKeywords: $liveKeywords")
        Log.d("KARMA", "filteredChannels: ${filteredChannels.size}")
        Log.d("KARMA", "first channel cat: ${filteredChannels.firstOrNull()?.category}")
        findViewById<android.widget.ScrollView>(R.id.notActivatedLayout).visibility = View.GONE
        findViewById<android.view.View>(R.id.homeLayout).visibility = View.GONE
        findViewById<android.view.View>(R.id.playerLayout).visibility = View.VISIBLE

        findViewById<android.widget.TextView>(R.id.tvHeaderPlaylist).text = playlistName
        findViewById<android.widget.TextView>(R.id.tvHeaderExpiry).text = "Expira: $playlistExpiry"
        findViewById<android.widget.TextView>(R.id.tvHeaderTrial).text = "$trialDaysLeft zile ramase"

        // Filtreaza canalele pe baza keywords
        contentChannels = when (categoryFilter) {
            "movie" -> {
                // Header keywords replace the defaults entirely; each entry is trimmed, lowercased
                // and matched as a substring of the lowercased category. With x-movie="Filme, VOD"
                // the list is filme and vod, so group VOD Action matches. An empty entry, as from
                // a trailing comma, matches every category.
                val keywords = if (movieKeywords.isNotEmpty()) movieKeywords.split(",").map { it.trim().lowercase() }
                else listOf("movie", "film", "vod", "cinema")
                // A channel whose category matches keywords of several types appears under each of
                // them.
                channels.filter { ch -> keywords.any { kw -> ch.category.lowercase().contains(kw) } }
            }
            "series" -> {
                val keywords = if (seriesKeywords.isNotEmpty()) seriesKeywords.split(",").map { it.trim().lowercase() }
                else listOf("series", "serial", "seriale")
                channels.filter { ch -> keywords.any { kw -> ch.category.lowercase().contains(kw) } }
            }
            "radio" -> {
                val keywords = if (radioKeywords.isNotEmpty()) radioKeywords.split(",").map { it.trim().lowercase() }
                else listOf("radio")
                channels.filter { ch -> keywords.any { kw -> ch.category.lowercase().contains(kw) } }
            }
            else -> {
                // Live - exclude movie, series si radio
                val movieKw = if (movieKeywords.isNotEmpty()) movieKeywords.split(",").map { it.trim().lowercase() }
                else listOf("movie", "film", "vod", "cinema")
                val seriesKw = if (seriesKeywords.isNotEmpty()) seriesKeywords.split(",").map { it.trim().lowercase() }
                else listOf("series", "serial", "seriale")
                val radioKw = if (radioKeywords.isNotEmpty()) radioKeywords.split(",").map { it.trim().lowercase() }
                else listOf("radio")
                // A channel counts as live when its category matches none of the movie, series or
                // radio keywords, whether those come from the header or the defaults.
                val allExclude = movieKw + seriesKw + radioKw
                channels.filter { ch -> allExclude.none { kw -> ch.category.lowercase().contains(kw) } }
            }
        }
        // Search text is not applied here; filteredChannels starts as the whole content set until
        // the search field changes or a category is picked.
        filteredChannels = contentChannels
        findViewById<TextView>(R.id.tvHeaderCategory).text = "  ▶  $selectedCategory"

        // Afiseaza toate categoriile din canalele filtrate
        updateCategories()
        updateChannelList()
    }

    /**
     * Edits the karma_settings preferences through a custom layout; each control writes its value
     * at once, so closing the dialog needs no save step.
     */
    private fun showSettingsDialog() {
        val prefs = getSharedPreferences("karma_settings", MODE_PRIVATE)
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)

        // Switches
        val switchLastChannel = view.findViewById<android.widget.Switch>(R.id.switchLastChannel)
        val switchSearchCategory = view.findViewById<android.widget.Switch>(R.id.switchSearchCategory)
        val switchLockMac = view.findViewById<android.widget.Switch>(R.id.switchLockMac)

        // Buttons
        val btnSortCategories = view.findViewById<Button>(R.id.btnSortCategories)
        val btnSortContent = view.findViewById<Button>(R.id.btnSortContent)
        val btnMediaCodec = view.findViewById<Button>(R.id.btnMediaCodec)
        val btnChangePIN = view.findViewById<Button>(R.id.btnChangePIN)
        val btnClose = view.findViewById<Button>(R.id.btnSettingsClose)

        // Setare valori salvate
        switchLastChannel.isChecked = prefs.getBoolean("last_channel", false)
        switchSearchCategory.isChecked = prefs.getBoolean("search_category", false)
        switchLockMac.isChecked = prefs.getBoolean("lock_mac", false)
        btnMediaCodec.text = prefs.getString("media_codec", "Player 1")

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        // Sort Categories
        btnSortCategories.setOnClickListener {
            // The picked label itself is stored, so the saved value is always one of these three
            // strings.
            val options = arrayOf("Default", "A-Z", "Z-A")
            AlertDialog.Builder(this)
                .setTitle("Sort Categories")
                .setItems(options) { _, which ->
                    btnSortCategories.text = options[which]
                    prefs.edit().putString("sort_categories", options[which]).apply()
                }
                .show()
        }

        // Sort Content
        btnSortContent.setOnClickListener {
            val options = arrayOf("Default", "A-Z", "Z-A")
            AlertDialog.Builder(this)
                .setTitle("Sort Content")
                .setItems(options) { _, which ->
                    btnSortContent.text = options[which]
                    prefs.edit().putString("sort_content", options[which]).apply()
                }
                .show()
        }

        // Media Codec
        btnMediaCodec.setOnClickListener {
            val options = arrayOf("Player 1", "Player 2")
            AlertDialog.Builder(this)
                .setTitle("Media Codec Library")
                .setItems(options) { _, which ->
                    btnMediaCodec.text = options[which]
                    prefs.edit().putString("media_codec", options[which]).apply()
                }
                .show()
        }

        // Change PIN
        btnChangePIN.setOnClickListener {
            val input = EditText(this).apply {
                hint = "Enter new PIN"
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                setTextColor(android.graphics.Color.WHITE)
                setBackgroundColor(android.graphics.Color.DKGRAY)
            }
            AlertDialog.Builder(this)
                .setTitle("Change PIN")
                .setView(input)
                .setPositiveButton("Save") { _, _ ->
                    val pin = input.text.toString()
                    // Only the length is checked, so any four-character entry is stored as is and
                    // anything else is rejected with a toast.
                    if (pin.length == 4) {
                        prefs.edit().putString("pin", pin).apply()
                        showToast("PIN schimbat!")
                    } else {
                        showToast("PIN-ul trebuie sa aiba 4 cifre!")
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Switch listeners
        switchLastChannel.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("last_channel", checked).apply()
        }
        switchSearchCategory.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("search_category", checked).apply()
        }
        switchLockMac.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("lock_mac", checked).apply()
        }

        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Shows the MAC and the header values from the last parseM3U; values missing from the header
     * show as blank.
     */
    private fun showInfoDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_info, null)

        // Setare info
        view.findViewById<android.widget.TextView>(R.id.tvInfoMac).text = macAddress
        view.findViewById<android.widget.TextView>(R.id.tvInfoPlaylist).text = playlistName
        view.findViewById<android.widget.TextView>(R.id.tvInfoExpiry).text = playlistExpiry
        view.findViewById<android.widget.TextView>(R.id.tvInfoTrial).text = "$trialDaysLeft zile ramase"

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        view.findViewById<Button>(R.id.btnInfoClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Reads playlist metadata from the first line starting with #EXTM3U, then builds one Channel
     * for each #EXTINF line whose next line starts with http. Each header attribute is the text
     * between its quotes and is empty when the attribute is absent.
     */
    private fun parseM3U(content: String) {
        val header = content.lines().firstOrNull { it.startsWith("#EXTM3U") } ?: ""
        playlistName = Regex("x-playlist-name=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""
        playlistExpiry = Regex("x-expiry=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""
        trialDaysLeft = Regex("x-trial-days=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""
        liveKeywords = Regex("x-live=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""
        movieKeywords = Regex("x-movie=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""
        seriesKeywords = Regex("x-series=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""
        radioKeywords = Regex("x-radio=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: ""

        val list = mutableListOf<Channel>()
        // Splitting on newline alone leaves a carriage return at the end of CRLF lines; the trim
        // below removes it.
        val lines = content.split("\n")
        var i = 0
        var idCounter = 0

        while (i < lines.size) {
            val line = lines[i].trim()
            if (line.startsWith("#EXTINF")) {
                // The name is everything after the last comma of the line.
                val name = line.substringAfterLast(",").trim()
                val logo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                // Entries without group-title fall into General.
                val cat = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: "General"
                // The URL must be the very next line; an entry followed by another tag or by a
                // line not starting with http is dropped.
                val url = lines.getOrNull(i + 1)?.trim() ?: ""
                if (url.startsWith("http")) {
                    list.add(Channel(id = idCounter, name = name, logo = logo, category = cat, url = url))
                    // ids count only accepted entries, so they run 0, 1, 2 without gaps even when
                    // entries are dropped.
                    idCounter++
                }
            }
            i++
        }

        channels = list
        // contentChannels is not touched here, so an open player screen keeps its old content set
        // until showPlayer runs again.
        filteredChannels = list
        Log.d("KARMA", "Categories: ${list.map { it.category }.distinct().joinToString(", ")}")
        // updateCategories() si updateChannelList() sunt apelate din showPlayer()
    }

    /**
     * Recomputes filteredChannels from contentChannels: a channel stays when its lowercased name
     * contains the lowercased search text and it matches selectedCategory. An empty query matches
     * every name.
     */
    private fun filterChannels() {
        try {
            val query = findViewById<EditText>(R.id.etSearch).text.toString().lowercase()

            // Aplica filtru tip content, ales in showPlayer
            filteredChannels = contentChannels.filter { ch ->
                val nameMatch = ch.name.lowercase().contains(query)
                val catMatch = when {
                    selectedCategory == "Toate" -> true
                    selectedCategory == "❤️ Favorite" -> favoriteUrls.contains(ch.url)
                    else -> ch.category == selectedCategory
                }
                nameMatch && catMatch
            }

            // An empty favorites view falls back to Toate with the search still applied; the
            // category click handler redraws the category list afterwards so the highlight
            // follows.
            if (selectedCategory == "❤️ Favorite" && filteredChannels.isEmpty()) {
                showToast("Nu ai canale favorite!")
                selectedCategory = "Toate"
                filteredChannels = contentChannels.filter { ch ->
                    ch.name.lowercase().contains(query)
                }
            }

            updateChannelList()
        } catch (e: Exception) {
            Log.e("KARMA", "filterChannels error: ${e.message}")
        }
    }

    /**
     * Builds a fresh adapter over the current filteredChannels on every call, so callers must
     * update that list first; rows are numbered by position starting at 1.
     */
    private fun updateChannelList() {
        val listView = findViewById<ListView>(R.id.listChannels)
        val adapter = object : ArrayAdapter<Channel>(this, 0, filteredChannels) {
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                // Rows are recycled through convertView, so both branches below set the number
                // text and its click listener; otherwise a reused row would keep the previous
                // row's heart or handler.
                val view = convertView ?: layoutInflater.inflate(R.layout.channel_item, parent, false)
                val channel = getItem(position)
                view.findViewById<TextView>(R.id.channelName).text = channel?.name

                if (favoritesMode) {
                    // In favorites mode - inima in loc de numar
                    val isFav = channel != null && favoriteUrls.contains(channel.url)
                    val numberView = view.findViewById<TextView>(R.id.channelNumber)
                    numberView.text = if (isFav) "❤️" else "🤍"
                    // Tapping the heart toggles the favorite; the row tap itself is ignored in
                    // favorites mode by the item listener below.
                    numberView.setOnClickListener {
                        if (channel != null) toggleFavorite(channel)
                    }
                } else {
                    // Normal mode - numar
                    val numberView = view.findViewById<TextView>(R.id.channelNumber)
                    numberView.text = "${position + 1}"
                    numberView.setOnClickListener(null)
                }

                val logoView = view.findViewById<ImageView>(R.id.channelLogo)
                // Glide loads the logo asynchronously, showing the play icon while loading and on
                // failure; rows without a logo get the same icon directly.
                if (!channel?.logo.isNullOrEmpty()) {
                    Glide.with(context)
                        .load(channel!!.logo)
                        .placeholder(android.R.drawable.ic_media_play)
                        .error(android.R.drawable.ic_media_play)
                        .into(logoView)
                } else {
                    logoView.setImageResource(android.R.drawable.ic_media_play)
                }
                return view
            }
        }
        listView.adapter = adapter
        // position indexes filteredChannels, which matches the adapter because the list is
        // reassigned rather than changed in place, and each reassignment is followed by a new
        // adapter.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (!favoritesMode) {
                playChannel(filteredChannels[position])
            }
        }
    }

    /**
     * Builds the category column: Toate first, then the favorites entry only when at least one
     * favorite exists, then the distinct categories of contentChannels in sorted order. Categories
     * News, Sport, News with one favorite give Toate, ❤️ Favorite, News, Sport.
     */
    private fun updateCategories() {
        val list = mutableListOf("Toate")
        if (favoriteUrls.isNotEmpty()) list.add("❤️ Favorite")
        list.addAll(contentChannels.map { it.category }.distinct().sorted())
        categories = list
        val listView = findViewById<ListView>(R.id.listCategories)
        val adapter = object : ArrayAdapter<String>(this, 0, categories) {
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                val view = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
                view.findViewById<TextView>(android.R.id.text1).apply {
                    text = categories[position]
                    // The row equal to selectedCategory is drawn highlighted; the comparison
                    // happens at draw time, so rebuilding the adapter is what moves the highlight.
                    setTextColor(if (categories[position] == selectedCategory)
                        android.graphics.Color.parseColor("#FFD700") else android.graphics.Color.WHITE)
                    setBackgroundColor(if (categories[position] == selectedCategory)
                        android.graphics.Color.parseColor("#1a3a9e") else android.graphics.Color.TRANSPARENT)
                    textSize = 12f
                    setPadding(16, 20, 16, 20)
                }
                return view
            }
        }
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            if (position < categories.size) {
                selectedCategory = categories[position]
                filterChannels()
                updateCategories()
                findViewById<TextView>(R.id.tvHeaderCategory).text = "  ▶  $selectedCategory"
            }
        }
    }

    /**
     * Replaces whatever was playing with the channel's URL and starts it at once; currentChannel
     * lets loadEpg refresh the guide for it when EPG data arrives later.
     */
    private fun playChannel(channel: Channel) {
        currentChannel = channel
        findViewById<TextView>(R.id.tvNowPlaying).text = channel.name
        val mediaItem = MediaItem.fromUri(channel.url)
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
        updateEpgDisplay(channel)
    }

    /**
     * Adds or removes the channel's URL, saves the whole set and redraws both lists;
     * updateCategories is needed because the favorites entry appears only while the set is
     * non-empty. filteredChannels is not recomputed, so the same rows stay listed with refreshed
     * hearts.
     */
    public fun toggleFavorite(channel: Channel) {
        if (favoriteUrls.contains(channel.url)) {
            favoriteUrls.remove(channel.url)
            showToast("Eliminat din favorite")
        } else {
            favoriteUrls.add(channel.url)
            showToast("Adăugat la favorite")
        }
        saveFavorites()
        updateChannelList()
        updateCategories()
    }

    /**
     * toMutableSet copies the stored set, so later edits to favoriteUrls change only the copy
     * until saveFavorites writes it back.
     */
    private fun loadFavorites() {
        val sharedPref = getSharedPreferences("karma_favorites", MODE_PRIVATE)
        val set = sharedPref.getStringSet("favorites", mutableSetOf())
        favoriteUrls = set?.toMutableSet() ?: mutableSetOf()
    }

    /**
     * Writes the whole current set under favorites; apply saves in the background without blocking
     * the UI thread.
     */
    private fun saveFavorites() {
        val sharedPref = getSharedPreferences("karma_favorites", MODE_PRIVATE)
        sharedPref.edit().putStringSet("favorites", favoriteUrls).apply()
    }

    /**
     * Flips between the full player layout and the video alone by hiding or showing the header,
     * category list, EPG panel and channel column together; isFullscreen tracks the state, so
     * successive calls alternate.
     */
    private fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        if (isFullscreen) {
            // Ascunde header, lista canale, EPG
            findViewById<android.view.View>(R.id.headerLayout).visibility = android.view.View.GONE
            findViewById<android.view.View>(R.id.listCategories).visibility = android.view.View.GONE
            findViewById<android.widget.LinearLayout>(R.id.epgLayout).visibility = android.view.View.GONE
            findViewById<android.view.View>(R.id.channelsColumn).visibility = android.view.View.GONE
        } else {
            // Arata tot
            findViewById<android.view.View>(R.id.headerLayout).visibility = android.view.View.VISIBLE
            findViewById<android.view.View>(R.id.listCategories).visibility = android.view.View.VISIBLE
            findViewById<android.widget.LinearLayout>(R.id.epgLayout).visibility = android.view.View.VISIBLE
            findViewById<android.view.View>(R.id.channelsColumn).visibility = android.view.View.VISIBLE
        }
    }

    /**
     * Downloads the guide on a new thread with a 10 s connect and 30 s read timeout, decodes it as
     * UTF-8 and hands the whole text to epgParser.parse. Afterwards it refreshes the guide for the
     * playing channel, if any, on the UI thread. Any failure is logged and epgData stays as
     * before.
     */
    public fun loadEpg(epgUrl: String) {
        if (epgUrl.isEmpty()) return
        Log.d("EPG", "Start loading: $epgUrl")
        Thread {
            try {
                val url = java.net.URL(epgUrl)
                val connection = url.openConnection()
                connection.connectTimeout = 10000
                connection.readTimeout = 30000
                val reader = java.io.InputStreamReader(connection.getInputStream(), Charsets.UTF_8)
                // use closes the reader, and with it the connection stream, even when readText
                // throws.
                val content = reader.buffered().use { it.readText() }
                Log.d("EPG", "Downloaded ${content.length} chars")
                epgData = epgParser.parse(content)
                Log.d("EPG", "Parsed ${epgData.size} channels")
                runOnUiThread {
                    currentChannel?.let { updateEpgDisplay(it) }
                }
            } catch (e: Exception) {
                Log.e("EPG", "Error: ${e.message}")
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Finds the channel's program list by loose name matching and fills the now-and-next panel, or
     * shows EPG indisponibil when nothing matches.
     */
    private fun updateEpgDisplay(channel: Channel?) {
        if (channel == null) return
        // Names and keys are compared after dropping everything but ASCII letters and digits and
        // lowercasing: Pro TV HD becomes protvhd. A match is either side containing the other, so
        // key ProTV (protv) matches, and the first such entry in epgData's iteration order wins.
        val channelId = channel.name.replace(Regex("[^a-zA-Z0-9]"), "").lowercase()
        // A name with no ASCII letters or digits normalizes to empty and skips both lookups, going
        // straight to the unavailable text.
        var programs = if (channelId.isEmpty()) null else epgData.entries.firstOrNull { entry ->
            entry.key.replace(Regex("[^a-zA-Z0-9]"), "")
                .lowercase().contains(channelId) ||
                    channelId.contains(entry.key.replace(Regex("[^a-zA-Z0-9]"), "").lowercase())
        }?.value

        if (programs == null && channelId.isNotEmpty()) {
            // Second pass on the first six characters: protvinternational becomes protvi. For a
            // name of six characters or fewer the prefix is the whole name, so this pass finds
            // nothing the first one missed.
            val namePrefix = channelId.take(6)
            programs = epgData.entries.firstOrNull { entry ->
                val key = entry.key.replace(Regex("[^a-zA-Z0-9]"), "").lowercase()
                key.contains(namePrefix) || namePrefix.contains(key)
            }?.value
        }

        // Times are shown as HH:mm in the device's time zone.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        if (programs != null) {
            val current = epgParser.getCurrentProgram(programs)
            // If no program is current, the current-program views keep whatever they showed
            // before.
            if (current != null) {
                findViewById<TextView>(R.id.tvCurrentProgram).text = current.title
                val start = sdf.format(Date(current.startTime))
                val end = sdf.format(Date(current.endTime))
                findViewById<TextView>(R.id.tvCurrentTime).text = "$start - $end"
                // Elapsed time as a percentage of the program's length: for 20:00 to 21:00 viewed
                // at 20:15 it is 15 × 100 / 60 = 25; coercion keeps the bar within 0 to 100 when
                // the clock is outside the program's span.
                val progress = ((System.currentTimeMillis() - current.startTime) * 100L /
                        (current.endTime - current.startTime)).toInt()
                findViewById<ProgressBar>(R.id.epgProgress).progress = progress.coerceIn(0, 100)
            }

            val nextContainer = findViewById<LinearLayout>(R.id.nextProgramsContainer)
            // The upcoming list is rebuilt from scratch each time so entries from a previous
            // channel don't pile up.
            nextContainer.removeAllViews()
            val nextPrograms = epgParser.getNextPrograms(programs)
            for (prog in nextPrograms) {
                val view = layoutInflater.inflate(R.layout.epg_next_item, nextContainer, false)
                val start = sdf.format(Date(prog.startTime))
                view.findViewById<TextView>(R.id.tvNextTime).text = start
                view.findViewById<TextView>(R.id.tvNextTitle).text = prog.title
                nextContainer.addView(view)
            }
        } else {
            findViewById<TextView>(R.id.tvCurrentProgram).text = "EPG indisponibil"
            findViewById<TextView>(R.id.tvCurrentTime).text = ""
            findViewById<ProgressBar>(R.id.epgProgress).progress = 0
            findViewById<LinearLayout>(R.id.nextProgramsContainer).removeAllViews()
        }
    }

    /**
     * Posts to the main looper, so it can be called from worker and OkHttp threads as well as the
     * UI thread.
     */
    public fun showToast(msg: String) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases the wake lock taken in onCreate and the ExoPlayer built there; the player must not
     * be used after this.
     */
    override fun onDestroy() {
        wakeLock?.release()
        super.onDestroy()
        player.release()
    }
}
