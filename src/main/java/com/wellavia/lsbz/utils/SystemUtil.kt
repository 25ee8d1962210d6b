package com.wellavia.lsbz.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.wellavia.lsbz.GApplication
import com.wellavia.lsbz.net.AppVersionDataObj
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SystemUtil {
    companion object {
        private const val PI: Double = 3.14159265358979324
        /**
         * 跳转到通知管理界面
         */
        fun gotoOpenNotification(activity: Activity) {
            // The work is posted to the main dispatcher, so callers on any thread can use it and
            // startActivity runs on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                val intent = Intent()
                try {
                    // The app notification settings screen is tried first, with the standard
                    // extras plus "app_package" and "app_uid" keys.
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.applicationInfo.uid)
                    intent.putExtra("app_package", activity.packageName)
                    intent.putExtra("app_uid", activity.applicationInfo.uid)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If that launch throws, the same intent is reused for the app details screen,
                    // so the extras set above are still attached.
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.putExtra("package", activity.packageName)
                    intent.data = Uri.parse("package:" + activity.packageName)
                    activity.startActivity(intent)
                }
            }
        }

        fun checkNotificationPermission(): Boolean {
            // Reports whether the user has notifications enabled for this app.
            return NotificationManagerCompat.from(GApplication.getApp()).areNotificationsEnabled()
        }

        fun toDownloadApp(mCtx: Context?, versionInfo: AppVersionDataObj, needInstall: Boolean = true) {
            // With version v = 12 the file lands at <cacheDir>/V12.apk.
            val apkPath = "${mCtx?.cacheDir?.absolutePath}/V${versionInfo.v}.apk"
            // 子线程中下载
            Thread {
                // Runs on a plain new thread, and the callback installs only when the code is 200,
                // a context exists and needInstall is true.
                DownloadFile.getInstance(mCtx).downloadFile(versionInfo.url, apkPath, versionInfo.md5, { code ->
                    if (code == 200 && mCtx != null && needInstall) installApk(apkPath, mCtx)
                }, 3)
            }.start()
        }

        /**
         * 安装apk
         */
        fun installApk(path: String, mCtx: Context) {
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK lets a non-Activity context start the installer.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The installer reads the APK through a content URI, so it needs read permission on
            // that URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val file = File(path)
            // The authority must match a FileProvider declared as packageName + ".fileprovider",
            // or getUriForFile throws.
            val apkUri = FileProvider.getUriForFile(mCtx, mCtx.applicationContext.packageName + ".fileprovider", file)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            mCtx.startActivity(intent)
        }

        /**
         * 包名
         */
        fun getPackageName(context: Context): String {
            try {
                val packageManager = context.packageManager
                val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
                return packageInfo.packageName
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Returns an empty string when the package lookup fails.
            return ""
        }

        /**
         * 将精准时间转为时间串
         * @param time:毫秒
         */
        fun formatTime(time: Long): String {
            // For example, a local time of 2:05:09 pm on some day gives yyyyMMdd followed by
            // "140509".
            val sdf = SimpleDateFormat("yyyyMMddHHmmss")
            return sdf.format(Date(time))
        }

        fun formatTime(time: Long, file: String): String {
            val sdf = SimpleDateFormat("yyyyMMddHHmmss")
            // The same 14-digit stamp with the given text appended, such as a file suffix.
            return sdf.format(Date(time)) + file
        }

        /**
         * 补全随机数
         */
        fun formatRandom(i: Int): String {
            // 为了保证编号的位数为4位，向前补0.
            var j = "" + i
            // Pads to four digits: 7 gives "0007" and 42 gives "0042"; anything of length four or
            // more is returned unchanged.
            if (j.length == 1) {
                j = "000" + j
            } else if (j.length == 2) {
                j = "00" + j
            } else if (j.length == 3) {
                j = "0" + j
            }
            return j
        }

        /**
         * 保存到系统相册
         */
        fun saveAlbum(path: String, name: String, context: Context) {
            try {
                // insertImage copies the file into the MediaStore image collection under the given
                // title.
                MediaStore.Images.Media.insertImage(
                    context.getContentResolver(),
                    path,
                    name,
                    null
                )
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            // The scan broadcast is sent even when the insert failed.
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://$path")
                )
            )
        }

        /**
         * 拷贝图片到指定路径
         */
        @Throws(IOException::class)
        fun copyPicture(srcPath: String, dstPath: String, name: String) {
            val src = File(srcPath)
            // The name is appended directly, so dstPath needs a trailing separator.
            val dst = File(dstPath + name)
            Log.d("ssd", dst.name)
            // Deleting and recreating starts the destination empty, since every chunk below is
            // appended.
            dst.delete() // 如果临时文件存在则删除
            dst.createNewFile()// 重新启用临时文件
            val data = ByteArray(1024000)
            val input = FileInputStream(src)
            var count: Int
            input.use {
                // Reads chunks of up to 1,024,000 bytes and appends only the count read, so the
                // last partial chunk adds no stale bytes; use closes the input.
                while (input.read(data).also { count = it } > 0) {
                    dst.appendBytes(data.copyOfRange(0, count))// 写到output中
                }
            }
        }

        /**
         * 两手指距离
         */
        fun twoPointDistance(event: MotionEvent?): Float {
            // A null event gives 0, and otherwise the event needs at least two pointers; for
            // example, points (0,0) and (3,4) give 5.
            if (event == null) return 0f
            val x = event.getX(0) - event.getX(1)
            val y = event.getY(0) - event.getY(1)
            return Math.sqrt((x * x + y * y).toDouble()).toFloat()
        }

        /**
         * 跳转到权限设置界面
         */
        fun goToPermissionSetting(ctx: Context) {
            val intent = Intent()
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.setData(Uri.parse("package:" + ctx.getPackageName()))
            ctx.startActivity(intent)
        }

        /**
         * 获取拍照图片的缓存目录，不存在则创建
         */
        fun getCaptureImagPath(mCtx: Context): String {
            // The path ends in "/" so callers can append a file name directly.
            val path = mCtx.externalCacheDir.toString() + "/images/"
            //检查路径是否存在
            val fileA = File(path)
            if (!fileA.exists() || !fileA.isDirectory) {
                // mkdirs also creates any missing parent directories.
                fileA.mkdirs()
            }
            return path
        }

        /**
         * 取该缓存目录下所有文件
         */
        fun getAllImagesFromAndroidDataDir(mCtx: Context): ArrayList<File> {
            val arrayList = ArrayList<File>()
            val dstPath = SystemUtil.getCaptureImagPath(mCtx)
            val file = File(dstPath)
            if (file.exists() && !file.isFile) {
                // Every entry is returned, including subdirectories and files that are not images.
                val files = file.listFiles()
                for (f in files) {
                    arrayList.add(f)
                }
            }
            return arrayList
        }

        fun getSizeByMb(size: Int): String {
            // 1,572,864 bytes gives "1.5"; the decimal separator follows the default locale.
            return String.format("%.1f", size / 1024f / 1024f)
        }

        fun isLocServiceEnable(context: Context): Boolean {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // True if either the GPS provider or the network provider is on.
            return gps || network
        }

        // 辅助方法：将double转换为GPS坐标格式（度、分、秒）
        fun convertLatLngToString(latitude: Double): String {
            val absLatLng = abs(latitude)
            // 31.5 gives degree 31, minutes 30.0, minute 30 and second 0, producing
            // "31/1,30/60,0/360000000".
            val degree = absLatLng.toInt()
            val minutes = absLatLng * 60 - (degree * 60.0)
            val minute = minutes.toInt()
            val second = (minutes * 60 - (minute * 60.0)) * 100000
            val builder = StringBuilder(20).apply {
                append(degree)
                append("/1,")
                append(minute)
                append("/60,")
                append(second.toInt())
                append("/360000000")
            }
            return builder.toString()
        }

        // 将格式化后的经纬度字符串转换为double类型
        fun convertLatLngStrToDouble(formatExifStr: String?): Double {
            // Null or empty input gives 0.0.
            if (TextUtils.isEmpty(formatExifStr)) return 0.0

            var value = 0.0
            val parts = formatExifStr!!.split(",")
            for (i in parts.indices) {
                val pair = parts[i].split("/")
                // Each numerator/denominator pair is divided in Float precision and then summed,
                // so "31/1,30/60,0/360000000" gives 31.5.
                value += pair[0].toFloat() / pair[1].toFloat()
            }
            return value
        }


        /**
         * 将高德的gps数据转成我们常用的标准wgs84数据
         * @param gcjLat gcj02的lat
         * @param gcjLon gcj02的lon
         * @return Pair(wgsLat,wgsLon)
         */
        fun transformGCJ2WGS(gcjLat: Double, gcjLon: Double): Pair<Double, Double> {
            // The offset is computed at the GCJ-02 point itself and subtracted once, with no
            // iteration.
            val (delLat, delLon) = delta(gcjLat, gcjLon)
            val wgsLat = gcjLat - delLat
            val wgsLon = gcjLon - delLon
            return Pair(wgsLat, wgsLon)
        }

        // 计算gcj02与wgs84之间的经纬度偏移量
        private fun delta(lat: Double, lon: Double): Pair<Double, Double> {
            val ARG_A = 6378245.0
            val EE = 0.00669342162296594323

            // The inputs are taken relative to 105 degrees east and 35 degrees north before the
            // polynomial fits.
            val x = lon - 105.0
            val y = lat - 35.0
            var dLat = transformLat(x, y)
            var dLon = transformLon(x, y)

            val radLat = lat / 180.0 * PI
            var magic = sin(radLat)
            // magic becomes 1 - EE·sin²(lat), which feeds the latitude-dependent scale factors
            // below.
            magic = 1 - EE * magic * magic
            val sqrtMagic = sqrt(magic)

            // The raw offsets are scaled to degrees: latitude by a term built from ARG_A, EE and
            // magic, and longitude by ARG_A / sqrtMagic times cos(lat).
            dLat = dLat * 180.0 / ((ARG_A * (1 - EE)) / (magic * sqrtMagic) * PI)
            dLon = dLon * 180.0 / (ARG_A / sqrtMagic * cos(radLat) * PI)
            return Pair(dLat, dLon)
        }

        private fun transformLat(x: Double, y: Double): Double {
            // A polynomial in x and y plus three sine series yields the raw latitude offset that
            // delta scales.
            var ret =
                -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(
                    abs(x)
                )
            ret += (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2.0 / 3.0
            ret += (20 * sin(y * PI) + 40 * sin(y / 3.0 * PI)) * 2.0 / 3.0
            ret += (160 * sin(y / 12 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
            return ret
        }

        private fun transformLon(x: Double, y: Double): Double {
            // This is the longitude counterpart, and its sine terms use only x in the last two
            // rows.
            var ret =
                300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(
                    abs(x)
                )
            ret += (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2.0 / 3.0
            ret += (20 * sin(x * PI) + 40 * sin(x / 3.0 * PI)) * 2.0 / 3.0
            ret += (150 * sin(x / 12 * PI) + 300 * sin(x / 30 * PI)) * 2.0 / 3.0
            return ret
        }

        /**
         * 判断当前设备是否存在指定包名的App
         */
        fun isInstallPackage(mCtx: Context, pkg: String): Boolean {
            // This scan sees only the packages that the platform's package-visibility rules let
            // this app list.
            var packageInfos: List<PackageInfo> = mCtx.packageManager.getInstalledPackages(0)
            for (packageInfo in packageInfos) {
                if (TextUtils.equals(pkg, packageInfo.packageName)) {
                    return true
                }
            }
            return false
        }

        fun getPicturesPath(): String {
            // A subfolder of the shared Pictures directory, created if missing, and returned with
            // a trailing "/".
            val filePath: String = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/WellaVia/LSBZ/"
            //检查路径是否存在
            val fileA = File(filePath)
            if (!fileA.exists() || !fileA.isDirectory()) {
                fileA.mkdirs()
            }
            return filePath
        }
    }

}
