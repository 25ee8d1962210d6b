/*
 * Robolectric checks of sign-in from the page. WeChat authorization is delivered back through
 * WXEntryActivity. GeYanSdk's init, pre-login, one-click login and phone binding answer the page
 * as GeYanResult JSON. Each test sets GeYanSdk's answer with answerSuccess, and the @After hook
 * returns it to not available so that no success leaks into the next test. Page answers are read
 * by parsing the JSON out of the last loaded callbackFromNative URL.
 */
package com.wellavia.lsbz

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.getui.geyan.GeYanSdk
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.wellavia.getui.DirectLoginActivity
import com.wellavia.lsbz.utils.JsInterface
import com.wellavia.lsbz.utils.PreferenceHelper
import com.wellavia.lsbz.wxapi.WXEntryActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @After
    fun signInUnavailableAgain() = GeYanSdk.answerNotAvailable()

    /** WeChat answering the login: its callback intent, run through WXEntryActivity. */
    private fun wechatAnswers(errCode: Int, state: String) {
        // The response carries the code "c0de" and the given state; only errCode 0 with the
        // request's own state should reach the page.
        val resp = SendAuth.Resp()
        resp.errCode = errCode
        resp.code = "c0de"
        resp.state = state
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.bundle = Bundle().also { resp.toBundle(it) }
        // MMessageActV2 sends the bundle to this package. The intent it starts, once the token
        // extra is added, is what WXEntryActivity receives.
        MMessageActV2.send(app, args)
        val callback = shadowOf(app).nextStartedActivity.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, callback).setup().get()
        // WXEntryActivity finishes itself after handling the response.
        assertTrue(entry.isFinishing)
    }

    /** The GeYanResult JSON that the page received for (action, cbIndex). */
    private fun pageResult(activity: MainActivity, action: Int, cbIndex: Int): JSONObject {
        idleUntil { true }
        val url = activity.web.lastLoadedUrl
        assertTrue(url, url.startsWith("javascript:callbackFromNative($action,$cbIndex,{"))
        // Keeps what follows "<cbIndex>," and drops the final ")" to leave the JSON object; for
        // example, "...(7,2,{...})" gives "{...}".
        return JSONObject(url.substringAfter("$cbIndex,").dropLast(1))
    }

    @Test
    fun wechatLoginRoundTrip() {
        val controller = launch()
        val activity = controller.get()
        idleUntil { activity.web.lastLoadedUrl != null }
        activity.bridge.login()
        val toWechat = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", toWechat.component!!.packageName)
        // The auth request asks for snsapi_userinfo and carries JsInterface.state.
        assertEquals("snsapi_userinfo", toWechat.getStringExtra("_wxapi_sendauth_req_scope"))
        assertEquals(JsInterface.state, toWechat.getStringExtra("_wxapi_sendauth_req_state"))

        wechatAnswers(0, JsInterface.state)
        // The code is handed to the page on resume, not when WXEntryActivity runs.
        controller.pause().resume()
        idleUntil { true }
        val loaded = activity.web.lastLoadedUrl
        // The loaded URL carries the code, the app id, hj=app and a numeric t after the hash
        // route.
        assertTrue(loaded, Regex("""https://bz\.example/#/\?code=c0de&appid=YOUR_WECHAT_APP_ID&hj=app&t=\d+""").matches(loaded))
        // After delivery, the stored return code reads -1.
        assertEquals(-1, PreferenceHelper.getWxLoginRetCode(PreferenceHelper.instance()))

        // once only; and a denied login or another request's state loads nothing
        for (answer in listOf<() -> Unit>({}, { wechatAnswers(-4, JsInterface.state) }, { wechatAnswers(0, "other") })) {
            answer()
            activity.mWebView.loadUrl("about:blank")
            controller.pause().resume()
            idleUntil { true }
            assertEquals("about:blank", activity.web.lastLoadedUrl)
        }
    }

    @Test
    fun geyanInitAndPreLoginAnswerPage() {
        val activity = launchLoaded()
        activity.bridge.callInitGeyan(7, 2)
        var result = pageResult(activity, 7, 2)
        // When not available, init answers success false with CODE_NOT_AVAILABLE, and pre-login
        // fails too.
        assertEquals(false, result.getBoolean("success"))
        assertEquals(GeYanSdk.CODE_NOT_AVAILABLE, result.getInt("code"))
        activity.bridge.callPreLoginGeyan(7, 3, 5)
        assertEquals(false, pageResult(activity, 7, 3).getBoolean("success"))

        GeYanSdk.answerSuccess("13800000000", "tok")
        activity.bridge.callInitGeyan(7, 4)
        result = pageResult(activity, 7, 4)
        assertEquals(true, result.getBoolean("success"))
        // With a success answer, init reports the operator "CM" and pre-login reports code 100.
        assertEquals("CM", result.getString("operator"))
        activity.bridge.callPreLoginGeyan(7, 5, 5)
        result = pageResult(activity, 7, 5)
        assertEquals(true, result.getBoolean("success"))
        assertEquals(100, result.getInt("code"))
    }

    /** Opens the sign-in screen from the page; [finish] ends it; returns what the page received. */
    private fun signIn(bind: Boolean, finish: (DirectLoginActivity) -> Unit): JSONObject {
        val activity = launchLoaded()
        // Binding and login take the same (8, 3, "ext-1") and differ only in which bridge call
        // starts the screen.
        if (bind) activity.bridge.bindPhoneByGeyan(8, 3, "ext-1") else activity.bridge.loginByGeyan(8, 3, "ext-1")
        val request = shadowOf(activity).nextStartedActivityForResult
        // The screen is built from the intent that the activity started for result.
        val screen = Robolectric.buildActivity(DirectLoginActivity::class.java, request.intent).setup().get()
        assertEquals("专业 易用 功能强大", screen.findViewById<TextView>(R.id.login_slogan).text)
        assertEquals(if (bind) "一键登录绑定" else "一键登录", screen.findViewById<TextView>(R.id.login_title).text)
        assertEquals(if (bind) "本机号码一键绑定" else "本机号码一键登录", screen.findViewById<Button>(R.id.login_button).text)
        finish(screen)
        assertTrue(screen.isFinishing)
        val result = shadowOf(screen)
        // The screen's result is handed back to MainActivity as the result of its request, and
        // MainActivity then answers the page.
        shadowOf(activity).receiveResult(request.intent, result.resultCode, result.resultIntent)
        return pageResult(activity, 8, 3)
    }

    @Test
    fun oneClickLoginReturnsPhoneAndToken() {
        GeYanSdk.answerSuccess("13800000000", "tok")
        val result = signIn(false) { it.findViewById<Button>(R.id.login_button).performClick() }
        assertEquals(true, result.getBoolean("success"))
        assertEquals(100, result.getInt("code"))
        assertEquals("13800000000", result.getString("phone"))
        assertEquals("tok", result.getString("token"))
        // The extras string given to the bridge comes back unchanged.
        assertEquals("ext-1", result.getString("extras"))
    }

    @Test
    fun failedOrLeftSignInTellsPageNoSuccess() {
        // No success answer is set in this test, so clicking the button fails.
        val failed = signIn(true) { it.findViewById<Button>(R.id.login_button).performClick() }
        assertEquals(false, failed.getBoolean("success"))
        GeYanSdk.answerSuccess("13800000000", "tok")
        // Leaving by a back press gives success false and an empty phone, even though the SDK
        // would succeed.
        val left = signIn(false) { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(false, left.getBoolean("success"))
        assertEquals("", left.getString("phone"))
    }
}
