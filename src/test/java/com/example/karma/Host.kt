/*
 * Starts the app under Robolectric as a device would and gives tests access to its private state
 * and a throwaway HTTP server. start seeds ANDROID_ID and the stored server before the activity is
 * built, then waits until one of the three top-level layouts shows. The other helpers call private
 * methods and fields by reflection, idle the main looper and read what is on screen.
 */
package com.example.karma

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Test helpers: launches the app as Android does and reads its screens. */
object Host {
    /**
     * Loopback port 9, which the tests treat as having no listener, so the activation check gets
     * no reply.
     */
    const val CLOSED_SERVER = "http://127.0.0.1:9"

    fun launch(androidId: String? = "0123456789abcdef", server: String? = CLOSED_SERVER) = start(androidId, server).get()

    /** Starts the manifest's launcher activity, set up, resumed and idled, and waits for the activation check. */
    fun start(androidId: String? = "0123456789abcdef", server: String? = CLOSED_SERVER): ActivityController<out MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        // A null leaves the existing value untouched, which StartApp uses to run on the defaults.
        if (androidId != null) Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        // commit writes synchronously, so the value is stored before the activity reads it during
        // setup.
        if (server != null) context.getSharedPreferences("myplayer", 0).edit().putString("custom_server", server).commit()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Fails if the manifest's launcher activity is not a MainActivity.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        // The activation check finishes off the main thread; waiting for a visible layout keeps
        // tests from asserting on a screen that is still being decided.
        waitUntil(controller.get()) { visibleScreen(controller.get()) != null }
        return controller
    }

    /** Goes on as checkMac does after a successful check: parses [playlist] and shows the home screen. */
    fun behindCheck(activity: MainActivity, playlist: String) {
        // Order matters: showHome reads the channels that parseM3U has just filled.
        call(activity, "parseM3U", playlist)
        call(activity, "showHome")
    }

    /**
     * Picks the first declared method with that name, whatever its parameters, so overloads are
     * not told apart.
     */
    fun call(activity: MainActivity, method: String, vararg args: Any): Any? =
        MainActivity::class.java.declaredMethods.first { it.name == method }
            .apply { isAccessible = true }.invoke(activity, *args)

    fun field(activity: MainActivity, name: String): Any? =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /**
     * Idles the main looper on each round so that callbacks posted from background threads run;
     * throws after 15 seconds.
     */
    fun waitUntil(activity: MainActivity, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(activity.mainLooper).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Returns the first visible of the three layouts in this order, or null while none shows.
     */
    fun visibleScreen(activity: MainActivity): Int? =
        listOf(R.id.notActivatedLayout, R.id.homeLayout, R.id.playerLayout)
            .firstOrNull { activity.findViewById<View>(it).visibility == View.VISIBLE }

    /** The visible screen's name and the texts it shows. */
    fun describe(activity: MainActivity): String {
        val screen = visibleScreen(activity) ?: return "no screen shown"
        val root = activity.findViewById<View>(screen)
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // A hidden view is skipped together with all its children.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        return activity.resources.getResourceEntryName(screen) + ":\n  " + texts.joinToString("\n  ")
    }

    /** A server on 127.0.0.1 that answers every path with [body]; the paths asked go into [asked]. */
    class Server(body: String) : AutoCloseable {
        val asked = mutableListOf<String>()
        /**
         * Port 0 lets the system pick a free port; url reads it back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                synchronized(asked) { asked.add(exchange.requestURI.toString()) }
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
        /**
         * Stops at once, without waiting for open exchanges.
         */
        override fun close() = server.stop(0)
    }
}
