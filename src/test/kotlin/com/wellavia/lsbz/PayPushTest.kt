/*
 * Robolectric checks of MainActivity's outward flows: paying in a browser and then confirming,
 * push messages that notify and open a page, and deep-link queries. They also cover the no-network
 * panel with its retry and copy buttons, the back key, and the notification prompt. Each test
 * launches the activity through the TestSupport helpers and drives it by bridge calls, clicks or
 * intents. It reads the outcome from the WebView shadow's last loaded URL, started intents,
 * dialogs and toasts, draining the main looper after each step because the activity posts much of
 * its work.
 */
package com.wellavia.lsbz

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import com.wellavia.getui.push.PushReceiver
import com.wellavia.lsbz.event.EventManager
import com.wellavia.lsbz.utils.PreferenceHelper
import com.wellavia.lsbz.utils.SystemUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class PayPushTest {
    /**
     * The latest AlertDialog, or null when none has been shown since the last reset.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun payOpensPayPageThenAsksAndReloads() {
        // The config's sbu value becomes the base of the pay URL.
        val controller = launch("""{"sbu": "https://api.test.example/"}""")
        val activity = controller.get()
        idleUntil { activity.web.lastLoadedUrl != null }
        activity.bridge.updateToken("jwt-1")
        // Runs the whole flow once per button to show that both confirming and cancelling lead to
        // a reload.
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            activity.bridge.pay(3)
            val browser = shadowOf(app).nextStartedActivity
            // The pay URL is sbu + "pay?vipId=" + the id + "&token=" + the token last passed to
            // updateToken.
            assertEquals("https://api.test.example/pay?vipId=3&token=jwt-1", browser.dataString)
            assertTrue(browser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            idleUntil { true }
            assertEquals("检测到购买会员操作，请确认是否支付成功?", shadowOf(latestDialog()).message)
            // Loading about:blank first makes the next assertion prove that a new load followed
            // the click.
            activity.mWebView.loadUrl("about:blank")
            latestDialog()!!.getButton(button).performClick()
            idleUntil { true }
            // Either answer reloads the page with a numeric t parameter after the hash route.
            assertTrue(Regex("""https://bz\.example/#/\?t=\d+""").matches(activity.web.lastLoadedUrl))
        }
        controller.pause().stop().destroy()
        // Counts the dialogs shown so far, so that only those shown after destroy are examined.
        val shown = ShadowDialog.getShownDialogs().size
        EventManager.post(0)
        idleUntil { true }
        // Posting event 0 after destroy must not show a dialog on the destroyed activity. Each
        // dialog's context wrapper is unwrapped to compare its base context.
        assertTrue(ShadowDialog.getShownDialogs().drop(shown).none { (it.context as ContextWrapper).baseContext === activity })
    }

    @Test
    fun pushedMessageNotifiesAndOpensItsLink() {
        val controller = launch()
        val activity = controller.get()
        idleUntil { activity.web.lastLoadedUrl != null }
        val payload = """{"title":"新消息","content":"您有一条新消息","link":"lsbz://open?page=msg&id=9"}"""
        // The receiver service reads the JSON from the payload extra and posts exactly one
        // notification, titled with its title field.
        Robolectric.buildService(PushReceiver::class.java, Intent().putExtra("payload", payload)).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("新消息", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        // Tapping opens MainActivity with ACTION_VIEW; here that intent is delivered to the
        // already running activity.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        controller.newIntent(tap)
        idleUntil { true }
        // The link's query page=msg&id=9 is appended to the page's base URL after "#/?".
        assertEquals("https://bz.example/#/?page=msg&id=9", activity.web.lastLoadedUrl)
    }

    @Test
    fun deepLinkQueryGoesIntoPageUrl() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lsbz://open?from=ad")).setClass(app, MainActivity::class.java)
        val url = launchLoaded(intent = link).web.lastLoadedUrl
        // At launch the link's query is placed after "?t=<digits>/#/&", so from=ad lands there.
        assertTrue(url, Regex("""https://bz\.example/\?t=\d+/#/&from=ad""").matches(url))
    }

    @Test
    fun networkPanelRetryCopyAndLoadError() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network at launch, the activity shows the panel instead of loading.
        cm.setActiveNetworkInfo(null)
        val activity = launch().get()
        val panel = activity.findViewById<View>(R.id.opts)
        val retry = activity.findViewById<Button>(R.id.nonet_refresh)
        assertEquals(View.VISIBLE, panel.visibility)
        CookieManager.getInstance().setCookie("https://bz.example/", "sid=1")
        // Two retries while offline load nothing and leave the cookie in place.
        retry.performClick()
        retry.performClick()
        idleUntil { true }
        assertNull(activity.web.lastLoadedUrl)
        assertNotNull(CookieManager.getInstance().getCookie("https://bz.example/"))
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        retry.performClick()
        // Once connected, one retry loads the page, clears the site's cookie and hides the panel.
        assertTrue(idleUntil { activity.web.lastLoadedUrl != null })
        assertNull(CookieManager.getInstance().getCookie("https://bz.example/"))
        assertEquals(View.GONE, panel.visibility)

        activity.findViewById<Button>(R.id.copy_wechat).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The copy button puts the support id on the clipboard and shows a dialog saying so.
        assertEquals("support-wechat-id", clip.getItemAt(0).text)
        assertEquals("已复制客服微信，请打开微信添加联系人！", shadowOf(latestDialog()).message)

        // A load error for the real URL brings the panel back.
        activity.web.webViewClient.onReceivedError(activity.mWebView.view as android.webkit.WebView, -2, "offline", activity.realLoadUrl)
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun backKeyGoesBackElseHome() {
        val activity = launchLoaded()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With no history, the back key sends the user to the home screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        activity.web.setCanGoBack(true)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // With history, the back key goes back exactly once and starts nothing.
        assertEquals(1, activity.web.goBackInvocations)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun notificationPromptUntilEnabled() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With notifications off, the activity prompts at launch.
        nm.setNotificationsEnabled(false)
        val activity = launchLoaded()
        assertEquals("为避免错开重要消息通知，请允许App接收并显示通知。", shadowOf(latestDialog()).message)
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var settings: Intent? = null
        // The settings screen starts only after the click's posted work runs, so the looper is
        // polled until it appears.
        assertTrue(idleUntil { shadowOf(app).nextStartedActivity?.also { settings = it } != null })
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings!!.action)
        assertEquals(app.packageName, settings!!.getStringExtra("android.provider.extra.APP_PACKAGE"))

        // no notification settings screen on this device: the app's details screen opens instead
        val details = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        shadowOf(app.packageManager).addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
        // checkActivities(true) makes starting an intent that no activity resolves fail, which
        // forces the fallback. It is switched off again afterwards.
        shadowOf(app).checkActivities(true)
        SystemUtil.gotoOpenNotification(activity)
        assertTrue(idleUntil { shadowOf(app).nextStartedActivity?.also { settings = it } != null })
        assertEquals("package:com.wellavia.lsbz", settings!!.dataString)
        shadowOf(app).checkActivities(false)

        nm.setNotificationsEnabled(true)
        ShadowAlertDialog.reset()
        launchLoaded()
        assertNull(latestDialog())
        // With notifications enabled, no prompt appears and the stored need-check flag reads
        // false.
        assertFalse(PreferenceHelper.getNeedCheckAndOpenNotification(PreferenceHelper.instance()))
    }
}
