/*
 * Decodes Base64 thumbnails and starts update downloads, chaining DownloadFile (three tries, MD5
 * check) into SystemUtil.installApk.
 */
package com.wellavia.lsbz.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object Utils {
    /** Decodes a Base64 image, a "data:image/...;base64," prefix skipped; null when it does not decode. */
    fun base64ToBitmap(base64: String?): Bitmap? {
        if (base64.isNullOrEmpty()) return null
        return try {
            // Without a base64, marker the whole string is decoded. Bad Base64 throws
            // IllegalArgumentException, and bytes that aren't an image give null.
            val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Downloads to the cache dir in a background thread and installs the file when it arrived whole. */
    fun toDownload(ctx: Context, url: String, fileName: String, md5: String) {
        val path = "${ctx.cacheDir.absolutePath}/$fileName"
        // The blocking download runs on its own thread, and the callback and installApk run there
        // too.
        Thread {
            DownloadFile.getInstance(ctx).downloadFile(url, path, md5, { code ->
                if (code == 200) SystemUtil.installApk(path, ctx)
            }, 3)
        }.start()
    }
}
