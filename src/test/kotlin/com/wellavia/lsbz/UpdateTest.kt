/*
 * Robolectric checks of the app update. A config with a new enough v shows the "updatetip" dialog.
 * Accepting it downloads the APK from the served URL, checks its MD5 and starts the installer on a
 * FileProvider URI. The page can trigger the same through checkVersion and downloadApp.
 * ConfigServer serves both the config and the APK bytes, so tests start it and fill its files
 * before launching.
 */
package com.wellavia.lsbz

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.example.config.ConfigServer
import com.wellavia.lsbz.net.Net
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * 3000 bytes of a fixed pattern. The MD5 below is their lowercase hex digest, two digits per
     * byte.
     */
    private val apk = ByteArray(3000) { (it * 7).toByte() }
    private val md5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02x".format(it) }

    private fun apkUrl(): String {
        ConfigServer.start()
        return ConfigServer.url("/app.apk")
    }

    /**
     * A size of 1572864 bytes shows as 1.5MB, and a null d becomes an empty string.
     */
    private fun config(v: Int, d: String?, force: Int = 0) =
        """{"sbu": "https://api.test.example/", "v": $v, "d": "${d ?: ""}", "md5": "$md5",""" +
            """ "msg": "修复已知问题", "size": 1572864, "force": $force}"""

    private fun updateTip(activity: MainActivity): AlertDialog? {
        // Waits up to five seconds for the fragment; returns null when no prompt appears.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("updatetip") != null }
        return (activity.supportFragmentManager.findFragmentByTag("updatetip") as DialogFragment?)?.dialog as AlertDialog?
    }

    private fun installer(): Intent {
        var started: Intent? = null
        assertTrue(idleUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null })
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        // The installer gets read access to the FileProvider URI.
        assertTrue(started!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return started!!
    }

    @Test
    fun configUpdatePromptDownloadsAndInstalls() {
        val url = apkUrl()
        ConfigServer.files["/app.apk"] = apk
        val activity = launchLoaded(config(209, url))
        // The config's sbu becomes Net.domain.
        assertEquals("https://api.test.example/", Net.domain)
        val tip = updateTip(activity)!!
        assertEquals("修复已知问题\n大小：1.5MB", shadowOf(tip).message.toString())
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val install = installer()
        // The downloaded file is named from v, so 209 gives V209.apk in the cache dir.
        assertEquals("content://com.wellavia.lsbz.fileprovider/cache/V209.apk", install.dataString)
        assertTrue(apk.contentEquals(File(app.cacheDir, "V209.apk").readBytes()))
    }

    @Test
    fun pageCheckVersion() {
        val activity = launchLoaded()
        activity.bridge.checkVersion(config(300, apkUrl()))
        assertTrue(shadowOf(updateTip(activity)!!).message.startsWith("修复已知问题"))
        activity.bridge.checkVersion("")
        // An empty string fails to parse and gives a toast.
        assertEquals("版本检查失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageDownloadApp() {
        val url = apkUrl()
        ConfigServer.files["/app.apk"] = apk
        launchLoaded().bridge.downloadApp(url, "other.apk", md5)
        // downloadApp keeps the file name it is given.
        assertEquals("content://com.wellavia.lsbz.fileprovider/cache/other.apk", installer().dataString)
    }

    @Test
    fun promptRulesAndBadDownload() {
        val url = apkUrl()
        ConfigServer.files["/app.apk"] = apk
        fun tipFor(config: String): AlertDialog? = updateTip(launchLoaded(config))
        val forced = tipFor(config(209, url, force = 1))!!
        // force 1 hides cancel and ignores back presses.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        forced.onBackPressed()
        assertTrue(forced.isShowing)
        val optional = tipFor(config(209, url))!!
        assertEquals("取消", optional.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // v 208 brings no prompt while 209 does, and a missing download URL brings none either.
        assertNull(tipFor(config(208, url)))
        assertNull(tipFor(config(209, null)))

        // a wrong md5: three tries, then no installer
        launchLoaded().bridge.downloadApp(url, "bad.apk", "0".repeat(32))
        // Polls the DownloadFile log until the third attempt is logged. Afterwards no installer
        // starts and the file is gone.
        assertTrue(idleUntil { ShadowLog.getLogsForTag("DownloadFile").any { it.msg.endsWith("attempt 3: -2") } })
        idleUntil { true }
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.cacheDir, "bad.apk").exists())
    }
}
