/*
 * Launches the app with no ANDROID_ID or server seeded and prints the visible screen's name and
 * texts.
 */
package com.example.karma

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (see README): launches the app in Robolectric as Android would and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println(Host.describe(Host.launch(androidId = null, server = null)))
    }
}
