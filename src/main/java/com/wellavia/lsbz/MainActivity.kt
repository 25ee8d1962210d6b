/*
 * Hosts a hybrid web app in a full-screen WebView and bridges native features into its pages. On
 * create it reads deep-link query parameters, configures the WebView, and fetches a remote JSON
 * config on a worker thread; that config can replace the start URL, update a domain and offer an
 * update. Native results go back to the page by loading `javascript:callbackFromNative(...)` URLs:
 * one-shot login results, location fixes and throttled sensor readings. `urlParams`, `url` and
 * `realLoadUrl` are shared state that the load, retry and resume paths all read. A 15-second timer
 * swaps the splash for a retry layout unless `onPageLoaded` is called first.
 */
package com.wellavia.lsbz

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.githang.statusbar.StatusBarCompat
import com.google.gson.Gson
import com.wellavia.getui.GeYanResult
import com.wellavia.lsbz.event.EventManager
import com.wellavia.lsbz.event.MySensorEventListener
import com.wellavia.lsbz.event.Observer
import com.wellavia.lsbz.net.Net
import com.wellavia.lsbz.ui.ShareActivity
import com.wellavia.lsbz.utils.AndroidBug5497Workaround
import com.wellavia.lsbz.utils.Constants
import com.wellavia.lsbz.utils.DeviceId
import com.wellavia.lsbz.utils.GPSUtils
import com.wellavia.lsbz.utils.JsInterface
import com.wellavia.lsbz.utils.NetworkUtil
import com.wellavia.lsbz.utils.PayUtils
import com.wellavia.lsbz.utils.PreferenceHelper
import com.wellavia.lsbz.utils.SystemUtil
import com.wellavia.lsbz.utils.UpdateTip
import com.wellavia.lsbz.utils.Utils
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import org.json.JSONObject
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class MainActivity : AppCompatActivity(), MySensorEventListener.SensorEventCallback, Observer {

    lateinit var optLay: RelativeLayout
    lateinit var mWebView: WebView
    lateinit var mCtx: Context
    /**
     * Counts taps on the retry button; the WebView cache is cleared only on the third tap.
     */
    var refreshTime = 0
    private lateinit var mSensorListener: MySensorEventListener

    lateinit var mSensorManager: SensorManager

    val TAG = "GBMainAct"

    private var isLocalTest = false
    private var localTestUrl = "http://192.168.3.30:8080/"
    var urlParams = ""
    var url = "https://bz.example/#/"

    var realLoadUrl = ""

    /**
     * The literal package name does not contain "skgj", so the second config address is the one
     * fetched.
     */
    private val urlString = if ("com.wellavia.lsbz".contains("skgj")) {
        "https://config.example/ym_skgj.json"
    } else {
        "https://config.example/ym_bz.json"
    }

    var firstTime = -1L

    var mGpsUtils: GPSUtils? = null

    /**
     * Last whole-number sensor values. The page is notified only when one of these integers
     * changes.
     */
    var x: Int = 0
    var y: Int = 0
    var z: Int = 0

    var zOrientation = 0
    /**
     * Records that the page asked for sensor data, so `onResume` can re-register the listeners
     * that `onPause` removed.
     */
    var isOpenSensorEvent = false


    /**
     * Set once by `onPageLoaded`. The 15-second timer checks it to decide whether to show the
     * retry layout.
     */
    private var isLoadSuccess = false

    private var isToOpenLocationService = false

    private var locationClient: LocationClient? = null

    private var latLng: Pair<String, String>? = null
    /**
     * Converted coordinates sent to the page; null until the first accepted fix, which makes
     * location requests wait in `jsCallbackInfo`.
     */
    private var latLngDouble: Pair<Double, Double>? = null

    // pending location request from the page: (callback index, source)
    var jsCallbackInfo: Pair<Int, Int> = -1 to 0

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * result API requires. A null result intent is reported as failure with empty strings. The
     * JSON is passed unquoted, so the page receives an object literal such as
     * `{"success":false,"code":100,...}`, with `code` always 100.
     */
    val directLoginActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val intent = result.data
            val success: Boolean
            val phone: String
            val token: String
            val extras: String
            if (intent != null) {
                phone = intent.getStringExtra("KEY_PHONE") ?: ""
                token = intent.getStringExtra("KEY_TOKEN") ?: ""
                extras = intent.getStringExtra("KEY_EXTRA") ?: ""
                success = true
            } else {
                success = false
                phone = ""
                token = ""
                extras = ""
            }
            notifyGyRetToWebPage(
                JsInterface.geyanAction,
                JsInterface.geyanCallbackIndex,
                Gson().toJson(
                    GeYanResult(success, code = 100, phone = phone, token = token, extras = extras)
                )
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set, so this runs ahead of
        // `super.onCreate` and `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (supportActionBar != null) {
            supportActionBar?.hide()
        }
        StatusBarCompat.setStatusBarColor(this, resources.getColor(R.color.colorAccent), true)
        StatusBarCompat.setTranslucent(window, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mCtx = this

        AndroidBug5497Workaround(this)

        mWebView = findViewById(R.id.webview)
        findViewById<TextView>(R.id.appname).text = "示例应用"
        optLay = findViewById(R.id.opts)
        findViewById<TextView>(R.id.versionName).text = "V2.0.8"

        findViewById<TextView>(R.id.copyright).text = "copyright ©2018-${Calendar.getInstance().get(Calendar.YEAR)}"

        // Deep-link parameters must be read before `initData` triggers the first load, or that
        // load would go out without them.
        initUrlParams()

        initWebView()

        initData()

        // Paired with `unregister` in `onDestroy`. `initSensorEvent` must run here because
        // `onResume`, which follows, may touch the lateinit sensor fields.
        EventManager.register(this)
        initSensorEvent()


        checkNotification()

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Cleared before re-reading so a new intent without a query does not carry over the
        // previous parameters.
        urlParams = ""
        initUrlParams()
        if (!TextUtils.isEmpty(urlParams)) {
            loadUrl(url, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads with a login code only when the stored return code is 0, the stored state
        // matches `JsInterface.state`, and a code exists.
        if (PreferenceHelper.getWxLoginRetCode(PreferenceHelper.instance()) == 0 && TextUtils.equals(JsInterface.state, PreferenceHelper.getWxLoginState(PreferenceHelper.instance())) && !TextUtils.isEmpty(PreferenceHelper.getWxLoginCode(PreferenceHelper.instance()))) {
            // Resetting to -1 first makes the reload happen once; later resumes fail the
            // return-code check.
            PreferenceHelper.setWxLoginRetCode(PreferenceHelper.instance(), -1)

            // The code is appended with `&` if the URL already has a query, otherwise with `?`.
            // `loadUrl` then adds `&t=...` or the deep-link parameters after it.
            val newUrl = if (url.contains("?")) {
                "$url&code=${PreferenceHelper.getWxLoginCode(PreferenceHelper.instance())!!}&appid=${Constants.APP_ID}&hj=app"
            } else {
                "$url?code=${PreferenceHelper.getWxLoginCode(PreferenceHelper.instance())!!}&appid=${Constants.APP_ID}&hj=app"
            }

            Log.i(TAG, "login url with code:" + newUrl)

            loadUrl(newUrl)
        }

        if (isOpenSensorEvent) {
            registerSensorListener()
        }
    }

    private fun initUrlParams() {
        intent?.let {
            // Only VIEW intents with a non-empty query set `urlParams`; any other intent leaves
            // the current value in place.
            if (Intent.ACTION_VIEW == it.action) {
                val uri = it.data
                if (uri != null && !TextUtils.isEmpty(uri.query)) {
                    urlParams = uri.query!!
                    Log.i(TAG, "urlparams=" + urlParams)
                }
            }
        }
    }

    private fun initWebView() {
        val ws = mWebView.settings
        if (mWebView.settingsExtension != null) {
            mWebView.x5WebViewExtension.isHorizontalScrollBarEnabled = false
            mWebView.x5WebViewExtension.isVerticalScrollBarEnabled = false
            mWebView.settingsExtension.setDisplayCutoutEnable(true)
        }
        ws.javaScriptEnabled = true
        ws.javaScriptCanOpenWindowsAutomatically = true
        ws.allowFileAccess = true
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        ws.builtInZoomControls = true
        ws.useWideViewPort = true
        ws.setSupportMultipleWindows(true)
        ws.setAppCacheEnabled(true)
        ws.domStorageEnabled = true
        ws.setGeolocationEnabled(true)
        ws.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
        ws.pluginState = WebSettings.PluginState.ON_DEMAND
        ws.allowFileAccess = true
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        ws.builtInZoomControls = true
        ws.useWideViewPort = true
        // Later assignments override earlier ones in this block, so multiple windows end up
        // disabled and text zoom is fixed at 100.
        ws.setSupportMultipleWindows(false)
        ws.setAppCacheEnabled(true)
        ws.domStorageEnabled = true
        ws.javaScriptEnabled = true
        ws.setGeolocationEnabled(true)
        ws.setTextZoom(100)
        ws.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
        val appCachePath = this.getDir("appcache", 0).path
        ws.setAppCachePath(appCachePath)
        ws.databasePath = this.getDir("databases", 0).path
        ws.setGeolocationDatabasePath(this.getDir("geolocation", 0)
                .path)
        ws.setSupportZoom(false)

        val ji = JsInterface(this)
        // Exposes `JsInterface` to page scripts as `gmaphost`. The pages reach the native methods
        // of this activity through that object.
        mWebView.addJavascriptInterface(ji, "gmaphost")
        // Compatibility mode lets an HTTPS page load some HTTP subresources.
        ws.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        mWebView.webChromeClient = object : WebChromeClient() {

        }

        mWebView.webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Only errors whose URL contains the last URL passed to `loadUrl` show the retry
                // layout, so a failing subresource does not hide the page.
                if (failingUrl != null && failingUrl.contains(realLoadUrl)) {
                    optLay.visibility = View.VISIBLE
                }

            }


            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
            }


            override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean {
                return super.shouldOverrideKeyEvent(view, event)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.i("GBACT1", url
                        ?: "")
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i("GBACT1", "pagestart " + url)

                super.onPageStarted(view, url, favicon)

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i("GBACT1", "pagefinished " + url)


                super.onPageFinished(view, url)
            }
        }

    }


    private fun loadUrl(url: String, isInit: Boolean = false) {
        val newUrl = if (url.contains("?")) {
            if (TextUtils.isEmpty(urlParams)) {
                if (isInit) {
                    url
                } else {
                    "$url&t=${System.currentTimeMillis()}"
                }
            } else {
                "$url&$urlParams"
            }
        } else {
            //没有？号
            if (TextUtils.isEmpty(urlParams)) {
                "$url?t=${System.currentTimeMillis()}"
            } else {
                "$url?${urlParams}"
            }
        }

        // Kept so `onReceivedError` can tell failures of this page load from other errors.
        realLoadUrl = newUrl
        // Posting to the WebView lets callers on worker threads, such as `initData`, trigger loads
        // on the UI thread.
        mWebView.post {
            mWebView.loadUrl(newUrl)
        }
    }


    fun nonetrefresh(v: View) {
        refreshTime++

        if (refreshTime == 3) {
            runOnUiThread { QbSdk.clearAllWebViewCache(mCtx, true) }
        }
        initData()
    }


    private fun initData() {
        // With no network, the retry layout is shown and nothing is fetched. Tapping retry calls
        // back into this method.
        if (!NetworkUtil.checkedNetWork(mCtx)) {
            optLay.visibility = View.VISIBLE
            return
        }
        optLay.visibility = View.GONE

        // The config request is blocking network I/O, so it runs off the main thread. `loadUrl`
        // and `checkVersion` post their UI work back.
        Thread(Runnable {
            val result = getIndexUrl()
            if (!TextUtils.isEmpty(result)) {
                try {
                    val jsonobj = JSONObject(result)

                    // Key "i" overrides the start URL and key "sbu" is handed to
                    // `Net.updateDomain`. An empty or missing key leaves the current value as it
                    // is.
                    val iu = jsonobj.optString("i", "")
                    if (!TextUtils.isEmpty(iu)) {
                        url = iu
                    }

                    val sbu = jsonobj.optString("sbu", "")

                    if (!TextUtils.isEmpty(sbu)) {
                        Net.updateDomain(sbu)
                    }

                    // A parse failure skips the override and the version check, but the page still
                    // loads with the current `url`.
                    checkVersion(jsonobj)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Armed before the load so a page that never calls `onPageLoaded` gets the retry
            // layout after 15 seconds.
            startLoadTimerToShowNetTip()

            loadUrl(url.replace("/#/", "/?t=${System.currentTimeMillis()}/#/"), true)

        }).start()
    }

    private fun getIndexUrl(): String {
        var connection: HttpURLConnection? = null
        try {
            // The timestamp query keeps caches from returning an old config.
            val u = URL("$urlString?t=${System.currentTimeMillis()}")
            connection = u.openConnection() as HttpURLConnection
            connection.connect()
            return connection.inputStream.use { input ->
                val text = input.bufferedReader().readText()
                Log.i(TAG, text)
                text
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }

        Log.i(TAG, "")

        // Any failure, whether connect, HTTP or read, ends here as an empty string. `initData`
        // treats an empty string as "no config".
        return ""
    }

    private fun startLoadTimerToShowNetTip() {
        val timer = Timer()

        val timerTask = object : TimerTask() {
            override fun run() {
                if (!isLoadSuccess) {
                    runOnUiThread {
                        findViewById<RelativeLayout>(R.id.splash).visibility = View.GONE
                        optLay.visibility = View.VISIBLE
                    }
                }
            }
        }
        // Fires once after 15000 ms on the timer's own thread, which is why the view changes are
        // posted with `runOnUiThread`.
        timer.schedule(timerTask, 15000)
    }

    /**
     * Marks the load as done and hides both the splash and the retry layout. It may be called from
     * any thread, since the view work is posted to the UI thread.
     */
    fun onPageLoaded() {
        isLoadSuccess = true
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.splash).visibility = View.GONE
            optLay.visibility = View.GONE
        }
    }


    fun checkVersion(obj: JSONObject) {
        val version = obj.optInt("v", 0)

        // An update is offered only when the remote "v" is greater than the installed version. A
        // missing "v" reads as 0 and never triggers.
        if (version > DeviceId.getAppver(mCtx)) {
            val downloadUrl = obj.optString("d", "")
            val md5 = obj.optString("md5", "")
            // Null, not empty, when "msg" is absent, so `UpdateTip` can tell "no message" apart
            // from an empty one.
            val message: String? = obj.optString("msg", null)
            val size = obj.optInt("size", 0)
            // Any non-zero "force" marks the update as mandatory.
            val force = obj.optInt("force", 0)
            // Without a download address no dialog is shown, even when the version is newer.
            if (!TextUtils.isEmpty(downloadUrl)) {
                runOnUiThread {
                    UpdateTip(downloadUrl, md5, size, version, message, force != 0).show(supportFragmentManager, "updatetip")
                }
            }

        }

    }


    /**
     * Creates `GPSUtils` at most once, on the UI thread, whichever thread calls this.
     */
    fun initGpsUtil() {
        runOnUiThread {
            if (mGpsUtils == null) {
                mGpsUtils = GPSUtils(mCtx as Activity)
            }
        }
    }


    /**
     * Callers go through the generated permission-check wrapper, so this body runs only after
     * storage access is granted.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun checkSdPermission() {
        if (!TextUtils.isEmpty(JsInterface.currShareBase64Str)) {
            Thread {

                Log.i(TAG, "thread start")
                // Decoding and the media-store insert run on a worker thread. The base64 string is
                // read from shared `JsInterface` state set before the call.
                val bitmap = Utils.base64ToBitmap(JsInterface.currShareBase64Str)
                Log.i(TAG, bitmap.toString())
                if (bitmap != null) {
                    // Inserts the bitmap into the shared image store. The returned content URI is
                    // what share targets receive through `EXTRA_STREAM`.
                    val uri = Uri.parse(MediaStore.Images.Media.insertImage(contentResolver, bitmap, null, null))
                    val i = Intent()
                    i.action = Intent.ACTION_SEND
                    i.putExtra(Intent.EXTRA_STREAM, uri)
                    i.type = "image/*"

                    Log.i(TAG, uri.toString())

                    startActivity(Intent.createChooser(i, "分享到"))
                }
                // Cleared whether or not decoding worked, so the same image is never shared twice.
                JsInterface.currShareBase64Str = ""
            }.start()

        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the web history first. At the first page it opens the home screen instead
            // of finishing, so the activity and its page stay alive.
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                val home = Intent()
                home.action = Intent.ACTION_MAIN
                home.addCategory(Intent.CATEGORY_HOME)
                startActivity(home)
            }
            return true

        }
        return super.onKeyDown(keyCode, event)

    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the dispatcher-generated handler, which calls the matching
        // `@NeedsPermission`, denied, or never-ask method.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Subscribes only to the payment-started event; `onEvent` ignores anything else.
     */
    override fun listEvents() = intArrayOf(PayUtils.EVENT_PAY_STARTED)


    override fun onEvent(event: Int, vararg args: Any?) {
        if (event == PayUtils.EVENT_PAY_STARTED) {
            alert(message = "检测到购买会员操作，请确认是否支付成功?", title = "提示") {
                positiveButton("已支付成功") {
                    // Both answers reload the page with a fresh timestamp, so the page re-reads
                    // the payment state whichever button is pressed.
                    loadUrl(url)

                    it.dismiss()
                }

                negativeButton("未支付") {
                    loadUrl(url)

                    it.dismiss()
                }
            }.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the registrations made in `onCreate` and `initLocationOption`, so no callbacks
        // reach a destroyed activity.
        EventManager.unregister(this@MainActivity)

        directLoginActivityLauncher.unregister()

        locationClient?.stop()

    }


    fun capture() {
        try {
            val width = mWebView.measuredWidth
            var height = mWebView.measuredHeight
            // Caps tall pages to bound the bitmap size: a height of 3500 becomes 2800, while
            // exactly 3000 is kept.
            if (height > 3000) {
                height = 2800
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            mWebView.draw(canvas)
            canvas.save()
            // The image goes to external cache and only its path is passed to `ShareActivity`
            // under "imgdata".
            val filePath = mCtx.externalCacheDir?.absolutePath + "/webview_jietu.jpg"

            val stream = FileOutputStream(filePath)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            bitmap.recycle()
            stream.close()

            val intent = Intent(mCtx, ShareActivity::class.java)
            intent.putExtra("imgdata", filePath)
            mCtx.startActivity(intent)
        } catch (e: Exception) {
        }

    }


    fun callbackLocationIfNeeded(callbackIndex: Int, source: Int) {
        // With a fix already stored, the page is answered at once. Otherwise the request is parked
        // until the location listener gets a fix.
        latLngDouble?.let {
            setLocationToJs(source, callbackIndex)
        } ?: run {
            // no fix yet: remember the request until a location arrives
            jsCallbackInfo = callbackIndex to source
        }
    }

    private fun setLocationToJs(source: Int, callbackIndex: Int) {
        if (mWebView != null) {
            mWebView.post {
                // Both coordinates travel as one quoted string, for example `'39.9,116.3'`, after
                // the source and callback index.
                mWebView.loadUrl("javascript:callbackFromNative(" + source + "," + callbackIndex + ",'" + latLngDouble?.first + "," + latLngDouble?.second + "')")
            }
        }
    }


    /**
     * Reached through the generated permission wrapper. `onGpsDenied`, `onGpsNeverAskAgain` and
     * `onGpsShowRationale` handle the other outcomes.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun initLocationOption() {
        // With location services off, the client is not created. The user is offered the location
        // settings screen, with the general settings screen as a fallback.
        if (!SystemUtil.isLocServiceEnable(mCtx)) {
            alert(message = "您的定位服务未开启，无法使用定位功能,如需使用请点击‘去开启’按钮！", title = "提示") {
                positiveButton("去开启") {
                    val intent = Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    try {
                        startActivity(intent)
                        isToOpenLocationService = true
                    } catch (e: Exception) {
                        intent.action = Settings.ACTION_SETTINGS
                        try {
                            startActivity(intent)
                            isToOpenLocationService = true
                        } catch (e1: Exception) {
                            toast("无法打开设置页")
                        }
                    }
                }
                negativeButton(android.R.string.cancel) {

                }
            }.show()
            return
        }

        // Only one client is ever created, so repeated calls do not register duplicate listeners.
        if (locationClient != null) {
            return
        }

        locationClient = LocationClient(applicationContext)
        val option = LocationClientOption()
        locationClient?.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation) {
                val locType = location.locType
                // 61: GPS fix, 161: network fix
                if (61 == locType || 161 == locType) {
                    val radius = location.radius
                    val locationDescribe = location.locationDescribe
                    val latitude = location.latitude
                    val longitude = location.longitude
                    // The client reports gcj02 coordinates, set below, and these are converted
                    // before storage because the page receives the converted values.
                    latLngDouble = SystemUtil.transformGCJ2WGS(latitude, longitude)
                    latLng = Pair(SystemUtil.convertLatLngToString(latitude), SystemUtil.convertLatLngToString(longitude))

                    // Answers a parked request once. The index is cleared to -1 but the source is
                    // kept: a request (5, 2) becomes (-1, 2) and sends
                    // `callbackFromNative(2,5,'lat,lng')`.
                    if (jsCallbackInfo.first >= 0) {
                        if (latLngDouble?.first != null && latLngDouble?.second != null) {
                            val callbackIndex = jsCallbackInfo.first
                            jsCallbackInfo = -1 to jsCallbackInfo.second
                            setLocationToJs(jsCallbackInfo.second, callbackIndex)
                        }
                    }

                    Log.i(TAG, "$latitude $longitude $radius $locType $locationDescribe")
                }
            }
        })

        // Uses high-accuracy mode when a network is available and device-sensor mode when offline.
        if (NetworkUtil.checkedNetWork(mCtx)) {
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors)
        }
        option.setCoorType("gcj02")
        // Asks for a fix every 1000 ms; each accepted fix overwrites the stored coordinates.
        option.setScanSpan(1000)
        option.setIsNeedAddress(false)
        option.setIsNeedLocationDescribe(false)
        option.setNeedDeviceDirect(false)
        option.setLocationNotify(true)
        option.setIgnoreKillProcess(true)
        // This later call overrides the earlier false, so location descriptions are requested.
        option.setIsNeedLocationDescribe(true)
        option.setIsNeedLocationPoiList(false)
        option.SetIgnoreCacheException(true)
        option.setOpenGps(true)
        option.setIsNeedAltitude(false)
        option.setOpenAutoNotifyMode()
        option.setOpenAutoNotifyMode(3000, 1, 1)
        locationClient?.setLocOption(option)
        locationClient?.start()
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onGpsDenied() {
        toast("暂无精确定位权限")
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onGpsNeverAskAgain() {
        alert(message = "您未开启定位权限,将无法使用定位功能！如果需要使用该功能请点击下方 '去开启' 按钮！", title = "提示") {
            positiveButton("去开启") { SystemUtil.goToPermissionSetting(mCtx) }
            negativeButton(android.R.string.cancel) {

            }
        }.show()
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onGpsShowRationale() {
        alert(message = "未开启定位权限，无法使用定位功能！如需要使用，请点击‘再次申请’", title = "提示") {
            // Re-runs the pending permission request through the generated `proceed` function.
            positiveButton("再次申请") { this@MainActivity.proceedInitLocationOptionPermissionRequest() }
            negativeButton("暂不开启") {

            }
        }.show()
    }

    override fun onPause() {
        super.onPause()
        // Listeners are always removed on pause to stop sensor delivery in the background.
        // `onResume` restores them only when `isOpenSensorEvent` is set.
        unRegisterSensorListener()
    }


    /**
     * Sets the flag before registering so the listeners survive a later pause and resume.
     */
    fun openSensorEvent() {
        isOpenSensorEvent = true
        registerSensorListener()
    }

    fun stopSensorEvent() {
        // Does nothing if sensors were never opened. Clearing the flag keeps `onResume` from
        // re-registering.
        if (isOpenSensorEvent) {
            isOpenSensorEvent = false
            unRegisterSensorListener()
        }
    }


    private fun initSensorEvent() {
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mSensorListener = MySensorEventListener(this)
    }

    fun unRegisterSensorListener() {
        // Removes the listener from all four sensors that `registerSensorListener` added.
        mSensorManager.unregisterListener(mSensorListener)
    }

    fun registerSensorListener() {
        val accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        val rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // One listener receives all four sensor types at UI rate. `MySensorEventListener` turns
        // them into the axis callbacks below.
        mSensorManager.registerListener(mSensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
        mSensorManager.registerListener(mSensorListener, magnetometerSensor, SensorManager.SENSOR_DELAY_UI)
        mSensorManager.registerListener(mSensorListener, orientationSensor, SensorManager.SENSOR_DELAY_UI)
        mSensorManager.registerListener(mSensorListener, rotationSensor, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onZmfChange(f: Float) {
        val curr = f.toInt()
        // `toInt` truncates toward zero, so 12.3 to 12.9 sends nothing, 12.9 to 13.1 notifies, and
        // -0.5 counts as 0.
        if (z != curr) {
            z = f.toInt()
            Log.d(TAG, "MAPSENSOREVENT onZmfChange=" + z)

            notifySensorToWebPage()
        }

    }

    override fun onXmfChange(f: Float) {
        val curr = f.toInt()
        if (x != curr) {
            x = f.toInt()
            Log.d(TAG, "MAPSENSOREVENT onXmfChange=" + x)

            notifySensorToWebPage()
        }
    }

    override fun onYmfChange(f: Float) {
        val curr = f.toInt()
        if (y != curr) {
            y = f.toInt()
            Log.d(TAG, "MAPSENSOREVENT onYmfChange=" + y)

            notifySensorToWebPage()
        }

    }

    /**
     * Only stores the value; unlike the three axis callbacks, it does not notify the page.
     */
    override fun onZOrientationChange(f: Float) {
        val curr = f.toInt()
        if (zOrientation != curr) {
            zOrientation = f.toInt()
            Log.d(TAG, "MAPSENSOREVENT onZOrientationChange=" + zOrientation)

        }
    }

    private fun notifySensorToWebPage() {
        mWebView.post {
            // Sends the current x, y and z together as one string, for example `'12,-3,87'`, with
            // callback index -1.
            mWebView.loadUrl("javascript:callbackFromNative(3,-1,'" + x + "," + y + "," + z + "')")
        }
    }

    fun copyWechat(v: View) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Puts a fixed ID on the clipboard under the label "lsbz". Both dialog buttons only close
        // the dialog.
        val clipData = ClipData.newPlainText("lsbz", "support-wechat-id")
        cm.setPrimaryClip(clipData)

        val builder = AlertDialog.Builder(mCtx)
        builder.setTitle("提示").setMessage("已复制客服微信，请打开微信添加联系人！").setPositiveButton("确认") { dialog, which -> dialog.dismiss() }.setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
        builder.show()
    }

    fun notifyGyRetToWebPage(action: Int, cbIndex: Int, resp: String) {
        mWebView.post {
            // `resp` is inserted raw, so it must already be valid JavaScript, such as the JSON
            // from the login launcher.
            mWebView.loadUrl("javascript:callbackFromNative(" + action + "," + cbIndex + "," + resp + ")")
        }
    }

    private fun checkNotification() {
        // Prompts only while the stored flag is set. Once notifications are found enabled, the
        // flag is cleared and the check never runs again.
        if (PreferenceHelper.getNeedCheckAndOpenNotification(PreferenceHelper.instance())) {
            if (!SystemUtil.checkNotificationPermission()) {
                mCtx.alert(message = "为避免错开重要消息通知，请允许App接收并显示通知。", title = "提示") {
                    positiveButton("去开启") { SystemUtil.gotoOpenNotification(this@MainActivity) }
                    negativeButton(android.R.string.cancel) {

                    }
                }.show()
            } else {
                PreferenceHelper.setNeedCheckAndOpenNotification(PreferenceHelper.instance(), false)
            }
        }
    }

    private fun tipNoGpsPermission() {}
}
