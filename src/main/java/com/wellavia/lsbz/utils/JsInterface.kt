/*
 * Exposes native features to the web page's JavaScript through @JavascriptInterface methods,
 * returning plain values or JSON strings. Most calls assume the context is MainActivity and cast
 * to it, so a different Activity would throw ClassCastException. Results that arrive later, such
 * as GeYan login results, go back to the page through MainActivity.notifyGyRetToWebPage using the
 * caller's action and cbIndex. The companion object holds process-wide state shared with other
 * code: the image to share, the WeChat auth state, and the pending GeYan action and callback
 * index. Error toasts are posted through runOnUiThread so they run on the main thread whatever
 * thread calls in.
 */
package com.wellavia.lsbz.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.google.gson.Gson
import com.wellavia.common.utils.PkgUtils
import com.wellavia.getui.DirectLoginActivity
import com.wellavia.getui.GeYanResult
import com.wellavia.lsbz.MainActivity
import com.wellavia.lsbz.checkSdPermissionWithPermissionCheck
import com.wellavia.lsbz.initLocationOptionWithPermissionCheck
import com.wellavia.lsbz.R
import com.wellavia.lsbz.utils.PreferenceHelper.jwtToken
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import org.json.JSONObject

class JsInterface {
    /**
     * Created once in the constructor with the check flag false. Only login() uses it;
     * openMiniProgram builds its own instance.
     */
    private var api: IWXAPI
    private val mContext: Activity

    constructor(mContext: Activity) {
        this.mContext = mContext
        api = WXAPIFactory.createWXAPI(mContext, Constants.APP_ID, false)
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        val jObj = JSONObject()
        jObj.put("pkg", mContext.packageName)
        jObj.put("appver", DeviceId.getAppver(mContext))
        jObj.put("androidid", DeviceId.getAndroidID(mContext))
        jObj.put("screensize", DeviceId.getWH(mContext))
        jObj.put("d_model", Build.MODEL)
        jObj.put("d_brand", Build.BRAND)
        // "1" when the MainActivity web view reports a non-null X5 extension, otherwise "0".
        jObj.put("x5", if ((mContext as MainActivity).mWebView.x5WebViewExtension == null) "0" else "1")
        // 计算状态栏高度
        val r = Rect()
        mContext.window.decorView.getWindowVisibleDisplayFrame(r)
        // Converts the top of the visible frame from pixels to dp and truncates it. For example,
        // 72 px at density 2.75 gives 26.18, stored as 26.
        val statusBarHeight = (r.top / mContext.resources.displayMetrics.density).toInt()
        jObj.put("statusbar_height", statusBarHeight)

        Log.i("gmap", jObj.toString())
        return jObj.toString()
    }

    @JavascriptInterface
    fun location(cbIndex: Int, source: Int): String {
        (mContext as MainActivity).callbackLocationIfNeeded(cbIndex, source)
        (mContext as MainActivity).initLocationOptionWithPermissionCheck()
        return ""
    }

    @JavascriptInterface
    fun onLoaded() {
        (mContext as MainActivity).onPageLoaded()
        Log.i("GpsUtil", "webview loaded")
    }

    @JavascriptInterface
    fun share(jobjStr: String) {
        Log.i(TAG, "分享：" + jobjStr)
        if (TextUtils.isEmpty(jobjStr)) {
            mContext.runOnUiThread(Runnable { Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show() })
            return
        }
        val jObj = JSONObject(jobjStr)
        val shareType = jObj.optInt("t", -1)
        when (shareType) {
            0 -> (mContext as MainActivity).capture()
            1 -> {
                // The image is not passed to the permission call. It stays in the companion field,
                // where code running after the storage permission check must read it.
                currShareBase64Str = jObj.optString("img", null)
                if (TextUtils.isEmpty(currShareBase64Str)) {
                    mContext.runOnUiThread(Runnable { Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show() })
                    return
                }
                (mContext as MainActivity).checkSdPermissionWithPermissionCheck()
            }

            2 -> {
                val txt = jObj.optString("txt", null)
                if (!TextUtils.isEmpty(txt)) {
                    // Sends the text through the system chooser as a plain-text ACTION_SEND.
                    val shareIntent = Intent()
                    shareIntent.setAction(Intent.ACTION_SEND)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, txt)
                    shareIntent.setType("text/plain")
                    mContext.startActivity(Intent.createChooser(shareIntent, "分享到"))
                } else {
                    mContext.runOnUiThread(Runnable { Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show() })
                }
            }

            3 -> {
                // Every missing key defaults to an empty string, and the mini program type
                // defaults to 0.
                val path = jObj.optString("path", "")
                val miniProgramId = jObj.optString("miniProgramId", "")
                val webpageUrl = jObj.optString("webpageUrl", "")
                val title = jObj.optString("title", "")
                val desc = jObj.optString("desc", "")
                val thumbBase64 = jObj.optString("thumbbase64", "")
                val miniType = jObj.optInt("type", 0)//0正式 1开发 2体验
                ShareUtils.shareToWxMiniProgram(mContext, path, miniProgramId, webpageUrl, title, desc, thumbBase64, miniType)
            }
        }
    }

    /**
     * 检查更新
     *
     * @param jobjStr 更新信息的json串，为空时提示版本检查失败
     */
    @JavascriptInterface
    fun checkVersion(jobjStr: String) {
        if (TextUtils.isEmpty(jobjStr)) {
            mContext.runOnUiThread(Runnable { Toast.makeText(mContext, "版本检查失败", Toast.LENGTH_LONG).show() })
            return
        }
        // The JSON is parsed before it is logged, so malformed input throws before anything is
        // logged.
        val jObj = JSONObject(jobjStr)
        Log.i("JsInterface", jobjStr)
        (mContext as MainActivity).checkVersion(jObj)
    }

    @JavascriptInterface
    fun login() {
        // Kept in the companion object, so it outlives this instance. Each login() call replaces
        // the previous value.
        state = System.currentTimeMillis().toString()
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = state //放入登陆时间 确保这一次请求的唯一性
        api.sendReq(req)
    }

    @JavascriptInterface
    fun downloadApp(downloadUrl: String, fileName: String, md5: String) {
        Utils.toDownload(mContext, downloadUrl, fileName, md5)
    }

    @JavascriptInterface
    fun pay(vipId: Int) {
        Log.i(TAG, vipId.toString())
        PayUtils.pay(mContext, vipId = vipId)
    }

    @JavascriptInterface
    fun updateToken(token: String) {
        // Saved through the jwtToken extension property on the PreferenceHelper instance.
        PreferenceHelper.instance().jwtToken = token
    }

    @JavascriptInterface
    fun openSensorEvent() {
        (mContext as MainActivity).openSensorEvent()
        Log.i("SensorListener", "registerSensorListener")
    }

    @JavascriptInterface
    fun stopSensorEvent() {
        (mContext as MainActivity).stopSensorEvent()
        Log.i("SensorListener", "unRegisterSensorListener")
    }

    /**
     * 打开小程序
     * @param path           拉起的小程序的路径(可空)
     * @param miniProgramId  要打开的小程序id
     * @param type           要打开的小程序版本, 0为正式版, 1为开发版, 2为体验版
     */
    @JavascriptInterface
    fun openMiniProgram(miniProgramId: String, path: String, type: Int) {
        // Builds a new API instance with the check flag true for each call, instead of using the
        // api field.
        val api = WXAPIFactory.createWXAPI(mContext, Constants.APP_ID, true)
        val launchMiniProgram = WXLaunchMiniProgram.Req()
        launchMiniProgram.userName = miniProgramId
        launchMiniProgram.path = path
        launchMiniProgram.miniprogramType = type
        api.sendReq(launchMiniProgram)
    }

    /**
     * 清除缓存
     */
    @JavascriptInterface
    fun clearCache() {
        Log.i("clearCache", "clearCache")
        // The try only covers posting the runnable. An exception thrown inside
        // clearAllWebViewCache happens later on the main thread and is not caught here.
        try {
            mContext.runOnUiThread(Runnable {
                QbSdk.clearAllWebViewCache(
                    mContext, true
                )
            })
        } catch (e: Exception) {
            Log.i("clearCache", e.toString())
        }
    }


    @JavascriptInterface
    fun isSupportGeyan(): Boolean {
        // Always true, so the page can detect that this bridge offers GeYan login.
        return true
    }

    @JavascriptInterface
    fun isSupportPay(): Boolean {
        return true
    }

    /**
     * @param action   调用web的server name。 int
     * @param cbIndex  调用recoid，web页面定义  int
     */
    @JavascriptInterface
    fun callInitGeyan(action: Int, cbIndex: Int) {
        // Each SDK result is turned into a GeYanResult and serialized with Gson. A null result
        // becomes a failure object with empty strings and code 0, so the page always gets a
        // callback.
        DirectLoginActivity.initGySdk(mContext) { code, ret ->
            if (ret != null) {
                val g = GeYanResult(ret.isSuccess(), ret.msg, ret.code, ret.gyuid, ret.operator)
                val json = Gson().toJson(g)
                (mContext as MainActivity).notifyGyRetToWebPage(action, cbIndex, json)
            } else {
                val g = GeYanResult(false, "", 0, "", "")
                val json = Gson().toJson(g)
                (mContext as MainActivity).notifyGyRetToWebPage(action, cbIndex, json)
            }
        }
    }

    @JavascriptInterface
    fun callPreLoginGeyan(action: Int, cbIndex: Int, timeoutSeconds: Int) {
        // On success, gyuid and operator may be null. Gson leaves null fields out by default, so
        // they may be missing from the JSON. On failure, both are forced to empty strings.
        DirectLoginActivity.preLogin(timeoutSeconds) { isSuccess, generalResponse ->
            if (isSuccess)  {
                val g = GeYanResult(
                    true,
                    generalResponse?.msg ?:"",
                    generalResponse?.code ?: 0,
                    generalResponse?.gyuid,
                    generalResponse?.operator
                )
                (mContext as MainActivity).notifyGyRetToWebPage(action, cbIndex, Gson().toJson(g))
            } else {
                val g = GeYanResult(
                    false,
                    generalResponse?.msg ?:"",
                    generalResponse?.code ?: 0,
                    "",
                    ""
                )
                (mContext as MainActivity).notifyGyRetToWebPage(action, cbIndex, Gson().toJson(g))
            }
        }
    }

    @JavascriptInterface
    fun bindPhoneByGeyan(action: Int, cbIndex: Int, ext: String?) {
        // Saved in shared companion fields instead of passed to the launcher. A later GeYan call
        // overwrites these values.
        geyanAction = action
        geyanCallbackIndex = cbIndex
        // Matches loginByGeyan except for the title text and the false flag, which selects phone
        // binding instead of login.
        DirectLoginActivity.start(
            (mContext as MainActivity).directLoginActivityLauncher,
            mContext,
            R.mipmap.ic_launcher,
            "专业 易用 功能强大",
            "一键登录绑定",
            "1",
            "YOUR_GEYAN_APP_ID",
            false,
            ext?:""
        )
    }

    @JavascriptInterface
    fun loginByGeyan(action: Int, cbIndex: Int, ext: String?) {
        // Same flow as bindPhoneByGeyan, but the flag is true so the launched screen performs
        // login.
        geyanAction = action
        geyanCallbackIndex = cbIndex
        DirectLoginActivity.start(
            (mContext as MainActivity).directLoginActivityLauncher,
            mContext,
            R.mipmap.ic_launcher,
            "专业 易用 功能强大",
            "一键登录",
            "1",
            "YOUR_GEYAN_APP_ID",  // 开发者中心注册的AppId
            true,  // 控制是否走登录 true 则进行登录  false 则绑定手机号
            ext?:""
        )
    }


    companion object {
        /**
         * The companion fields are static across the process, so every JsInterface instance shares
         * them.
         */
        val TAG: String = JsInterface::class.java.simpleName

        /**
         * 分享图片
         */
        var currShareBase64Str: String? = ""
        var state: String = System.currentTimeMillis().toString()
        /**
         * -1 means no GeYan request has stored a callback index yet.
         */
        var geyanCallbackIndex:Int = -1
        var geyanAction:Int = -1
    }

    @JavascriptInterface
    fun checkInstallApp(pkg:String): Boolean {
        // Returns PkgUtils' answer for whether pkg is installed on the device.
        return PkgUtils.isAppInstalled(mContext, pkg)
    }

    @JavascriptInterface
    fun openApp(pkg:String?, url: String?,actPath: String?) {
        // All three arguments may be null and are passed to PkgUtils unchanged.
        PkgUtils.openApp(
            mContext, pkg, url, actPath
        )
    }

    @JavascriptInterface
    fun openMarket(pkg :String?,defaultUrl :String?) {
        // A null pkg returns from openMarket before PkgUtils is called, so nothing opens.
        // defaultUrl may be null and is passed through as is.
        PkgUtils.openMarket(mContext,
            pkg ?: return,  defaultUrl)
    }
}
