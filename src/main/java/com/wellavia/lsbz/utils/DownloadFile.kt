package com.wellavia.lsbz.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class DownloadFile private constructor() {

    /**
     * Downloads [url] to [savePath], trying up to [retries] times. When [md5] is not empty the file's
     * MD5 must match it. [callback] gets 200 on success, else the last failing code: the HTTP status,
     * [CODE_MD5_MISMATCH] or [CODE_IO_ERROR].
     */
    fun downloadFile(url: String, savePath: String, md5: String, callback: (Int) -> Unit, retries: Int) {
        var code = CODE_IO_ERROR
        // maxOf makes zero or negative retries still try once. Statuses 500, then 404, then 404
        // report 404, the last one.
        repeat(maxOf(retries, 1)) { attempt ->
            code = tryDownload(url, File(savePath), md5)
            Log.i(TAG, "download $url attempt ${attempt + 1}: $code")
            if (code == 200) {
                callback(200)
                return
            }
        }
        callback(code)
    }

    private fun tryDownload(url: String, file: File, md5: String): Int {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            // A non-200 status returns before the file is opened, leaving any existing file
            // untouched.
            if (connection.responseCode != 200) return connection.responseCode
            file.parentFile?.mkdirs()
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            // When an md5 is given and differs (case ignored), the file is deleted so nothing
            // corrupt stays at savePath.
            if (md5.isNotEmpty() && !md5.equals(md5Of(file), ignoreCase = true)) {
                file.delete()
                return CODE_MD5_MISMATCH
            }
            return 200
        } catch (e: Exception) {
            Log.w(TAG, "download $url failed", e)
            return CODE_IO_ERROR
        } finally {
            connection?.disconnect()
        }
    }

    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var n: Int
            while (input.read(buffer).also { n = it } > 0) digest.update(buffer, 0, n)
        }
        // Formats each byte as two hex digits, a negative byte as unsigned, so -1 gives ff and the
        // digest is 32 characters long.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "DownloadFile"
        const val CODE_IO_ERROR = -1
        const val CODE_MD5_MISMATCH = -2
        private val instance = DownloadFile()

        fun getInstance(context: Context?) = instance
    }
}
