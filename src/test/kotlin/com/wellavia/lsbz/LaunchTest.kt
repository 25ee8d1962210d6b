/*
 * Checks which page the WebView opens: the config's "i" URL, or the default page when there is no
 * config. Each has a 13-digit t query inserted before /#/.
 */
package com.wellavia.lsbz

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun loadsConfiguredPageElseDefault() {
        val configured = launchLoaded("""{"i": "https://page.example/app/#/"}""").web.lastLoadedUrl
        assertTrue(configured, Regex("""https://page\.example/app/\?t=\d{13}/#/""").matches(configured))
        val fallback = launchLoaded(null).web.lastLoadedUrl
        assertTrue(fallback, Regex("""https://bz\.example/\?t=\d{13}/#/""").matches(fallback))
    }
}
