/*
 * Robolectric checks of shared helpers: the agreement view's two policy links and two buttons,
 * coordinate conversions, number and time formatting, picture copying and album saving, and the
 * installed-package check. Each test builds its inputs against the test application. It reads
 * results back through Robolectric shadows, such as the content resolver's inserts and the sent
 * broadcasts, or through the real file system, so no test depends on another's state.
 */
package com.wellavia.lsbz

import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.wellavia.common.policy.UserAgreeView
import com.wellavia.lsbz.utils.SystemUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import com.wellavia.common.R as CommonR

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun userAgreeViewLinksAndButtons() {
        // When built with an attribute set, the view inflates its content. The bare view below is
        // built without one and has no children.
        val view = UserAgreeView(app, Robolectric.buildAttributeSet().build())
        val opened = mutableListOf<String>()
        val answers = mutableListOf<Boolean>()
        view.setPolicyUrl("https://bz.example/service", "https://bz.example/privacy") { opened += it }
        view.onBtnClick = { answers += it }
        val content = view.findViewById<TextView>(CommonR.id.tv_content)
        val text = content.text as Spanned
        // For each marker, single() requires exactly one ClickableSpan over its text. Clicking it
        // must pass that policy's URL to the callback, so opened records the clicks in order.
        for (marker in listOf("《服务条款》", "《隐私协议》")) {
            val at = text.indexOf(marker)
            text.getSpans(at, at + marker.length, ClickableSpan::class.java).single().onClick(content)
        }
        assertEquals(listOf("https://bz.example/service", "https://bz.example/privacy"), opened)
        view.findViewById<View>(CommonR.id.bt_ok).performClick()
        view.findViewById<View>(CommonR.id.bt_cancel).performClick()
        // Ok answers true and cancel answers false, in the order they were clicked.
        assertEquals(listOf(true, false), answers)

        val bare = UserAgreeView(app)
        bare.setPolicyUrl("https://bz.example/service", "https://bz.example/privacy") { opened += it }
        // Without the inflated content, setPolicyUrl still returns normally and adds nothing.
        assertEquals(0, bare.childCount)
    }

    @Test
    fun coordinateRules() {
        // The sign is dropped, so 30.5 and -30.5 both give 30 degrees. The half degree is written
        // as 30/60, followed by a zero seconds part.
        assertEquals("30/1,30/60,0/360000000", SystemUtil.convertLatLngToString(30.5))
        assertEquals("30/1,30/60,0/360000000", SystemUtil.convertLatLngToString(-30.5))
        assertEquals(30.5, SystemUtil.convertLatLngStrToDouble("30/1,30/60,0/360000000"), 1e-6)
        // An empty string parses to 0.0 instead of throwing.
        assertEquals(0.0, SystemUtil.convertLatLngStrToDouble(""), 0.0)
        // Beijing: GCJ-02 lies about 0.0014 degrees north and 0.0062 east of WGS-84 there
        val (lat, lon) = SystemUtil.transformGCJ2WGS(39.908, 116.397)
        // Worked: 39.908 - 0.0014 = 39.9066 and 116.397 - 0.0062 = 116.3908, both within 1e-4.
        assertEquals(39.9066, lat, 1e-4)
        assertEquals(116.3908, lon, 1e-4)
    }

    @Test
    fun formattingRules() {
        // Numbers are zero-padded to four digits; longer numbers pass through unchanged.
        assertEquals("0007", SystemUtil.formatRandom(7))
        assertEquals("12345", SystemUtil.formatRandom(12345))
        // 1572864 bytes / 1048576 = 1.5 MB, printed without trailing zeros.
        assertEquals("1.5", SystemUtil.getSizeByMb(1572864))
        val t = 1_700_000_000_000L
        // The expected value uses the same pattern in the default time zone, so the check holds on
        // any machine.
        assertEquals(SimpleDateFormat("yyyyMMddHHmmss").format(Date(t)), SystemUtil.formatTime(t))
        assertEquals(SystemUtil.formatTime(t) + ".jpg", SystemUtil.formatTime(t, ".jpg"))
    }

    /**
     * NATIVE graphics mode makes Bitmap.compress write real JPEG bytes for the source file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pictureFilesAndAlbum() {
        val dir = SystemUtil.getCaptureImagPath(app)
        assertEquals(app.externalCacheDir.toString() + "/images/", dir)
        val src = File(app.cacheDir, "src.jpg")
        src.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The target already holds 5000 zero bytes. Equal contents afterwards show that the copy
        // replaced the old file rather than keeping it or appending to it.
        File(dir, "copy.jpg").writeBytes(ByteArray(5000))
        SystemUtil.copyPicture(src.path, dir, "copy.jpg")
        assertTrue(src.readBytes().contentEquals(File(dir, "copy.jpg").readBytes()))
        // Lists this process's open file descriptors through their /proc links, skipping entries
        // that are not readable links. Once copyPicture returns, the source path must not be among
        // them.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertFalse(src.path in open)
        // Only the copied file sits in the images directory, so it is the whole listing.
        assertEquals(listOf(File(dir, "copy.jpg")), SystemUtil.getAllImagesFromAndroidDataDir(app))
        assertTrue(SystemUtil.getPicturesPath().endsWith("/WellaVia/LSBZ/") && File(SystemUtil.getPicturesPath()).isDirectory)

        SystemUtil.saveAlbum(src.path, "src", app)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.last().uri)
        val scan = shadowOf(app).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals("file://" + src.path, scan.dataString)
    }

    @Test
    fun packageChecks() {
        // The package under test counts as installed; an unknown name does not.
        assertTrue(SystemUtil.isInstallPackage(app, "com.wellavia.lsbz"))
        assertFalse(SystemUtil.isInstallPackage(app, "com.absent.app"))
    }
}
