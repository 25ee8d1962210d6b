/*
 * Robolectric checks of the bridge's share call, whose JSON t field picks the kind of share. 0 is
 * a WebView screenshot shown in ShareActivity, 1 is a base64 image saved to the gallery, 2 is text
 * and 3 is a mini program handed to WeChat. Each kind ends in a system chooser or a started
 * activity, which the tests read from the application shadow. Malformed requests must end in a
 * toast and start nothing.
 */
package com.wellavia.lsbz

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import com.wellavia.lsbz.ui.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Polls until an activity is started, checks that it is a chooser titled "分享到", and returns
     * the intent it wraps.
     */
    private fun chooser(): Intent {
        var started: Intent? = null
        idleUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        assertEquals("分享到", started!!.getCharSequenceExtra(Intent.EXTRA_TITLE))
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun screenshotOpensShareScreen() {
        val activity = launchLoaded()
        // With t 0, a screenshot of the WebView is written to webview_jietu.jpg in the external
        // cache, and its path is passed as "imgdata".
        activity.bridge.share("""{"t":0}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, started.component!!.className)
        val path = started.getStringExtra("imgdata")!!
        assertEquals(File(app.externalCacheDir, "webview_jietu.jpg").absolutePath, path)
        assertTrue(File(path).length() > 0)

        // ShareActivity is built from that same intent, so it reads the file just written.
        val share = Robolectric.buildActivity(ShareActivity::class.java, started).setup().get()
        assertTrue(share.findViewById<ImageView>(R.id.share_image).drawable is BitmapDrawable)
        share.findViewById<Button>(R.id.share_button).performClick()
        val send = chooser()
        assertEquals("image/*", send.type)
        // The FileProvider URI names the external cache root as external_cache, followed by the
        // file name.
        assertEquals(Uri.parse("content://com.wellavia.lsbz.fileprovider/external_cache/webview_jietu.jpg"),
            send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    /**
     * A 4x4 PNG encoded as a single line of base64, used both for the data URL and for
     * thumbbase64.
     */
    private val pngBase64 = ByteArrayOutputStream().let {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun base64ImageGoesToGalleryAndChooser() {
        // Write permission is granted so the image can be stored in the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = launchLoaded()
        activity.bridge.share("""{"t":1,"img":"data:image/png;base64,$pngBase64"}""")
        val send = chooser()
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The chooser shares the MediaStore URI of the saved image, not a file path.
        assertTrue(uri.toString(), uri.toString().startsWith("content://media/"))
    }

    @Test
    fun textShareOpensChooser() {
        launchLoaded().bridge.share("""{"t":2,"txt":"来看看"}""")
        val send = chooser()
        assertEquals("来看看", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("text/plain", send.type)
    }

    @Test
    fun miniProgramShareAndLaunchGoToWeChat() {
        val activity = launchLoaded()
        activity.bridge.share("""{"t":3,"path":"pages/index","miniProgramId":"gh_123","webpageUrl":"https://bz.example/",""" +
            """"title":"标题","desc":"描述","thumbbase64":"$pngBase64","type":2}""")
        // no WeChat app here: the SDK hands the message to WeChat's entry activity all the same
        val wechat = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", wechat.component!!.packageName)
        // Fields of the share JSON arrive as extras: miniProgramId as the username, then path,
        // type 2 and title.
        assertEquals("gh_123", wechat.getStringExtra("_wxminiprogram_username"))
        assertEquals("pages/index", wechat.getStringExtra("_wxminiprogram_path"))
        assertEquals(2, wechat.getIntExtra("_wxminiprogram_type", -1))
        assertEquals("标题", wechat.getStringExtra("_wxobject_title"))
        // launching checks WeChat's signature, which fails with no WeChat installed
        activity.bridge.openMiniProgram("gh_123", "pages/index", 0)
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.contains("signature check failed") })
    }

    @Test
    fun malformedSharesToastAndDoNotCrash() {
        val activity = launchLoaded()
        // The cases are an empty string, t 1 without img, and t 2 without txt.
        for (request in listOf("", """{"t":1}""", """{"t":2}""")) {
            // Reset so that each assertion sees only the toast from this request.
            ShadowToast.reset()
            activity.bridge.share(request)
            idleUntil { true }
            assertEquals(request, "分享失败", ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
