/*
 * Launches other apps, the browser or an app-store page through intents, and adds
 * FLAG_ACTIVITY_NEW_TASK so that a non-Activity context can start them. openMarket uses
 * isAppInstalled to choose a store, and falls back to defaultUrl.
 */
package com.wellavia.common.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object PkgUtils {
    /**
     *  判断应用 是否安装
     *  @param context 上下文
     *  @param packageName 包名
     *  @return false 未安装，true: 已安装*/
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.getPackageManager() // 获取packagemanager
        val intent = Intent(Intent.ACTION_MAIN)
        intent.setPackage(packageName)
        // A package counts as installed when at least one of its activities resolves for
        // ACTION_MAIN.
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)
        return resolveInfos.isNotEmpty()
    }

    /**
     * 打开某个应用
     * @param pkg 包名
     * @param url 应用 scheme , url 为空时使用 pkg + actPath 打开应用
     * */
    fun openApp(context: Context, pkg: String?, url: String?, actPath: String?) {
        var intent: Intent? = null
        // A non-blank url takes priority. A whitespace-only url such as "  " falls through to the
        // explicit pkg and actPath component, and if either of those is blank no intent is built
        // and the failure toast shows.
        if (url?.trim()?.isNotEmpty() == true) {
            val uri: Uri = Uri.parse(url)
            intent = Intent(Intent.ACTION_VIEW, uri)
        } else if (pkg?.trim()?.isNotEmpty() == true && actPath?.trim()?.isNotEmpty() == true) {
            intent = Intent(Intent.ACTION_MAIN)
            intent.setPackage(pkg)
            intent.component = ComponentName(pkg!!, actPath!!)
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Start failures are caught and shown as the same toast rather than thrown.
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(context, "打开失败", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, "打开失败", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 打开外部浏览器
     * @param url 链接
     * */

    fun openBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // 启动页面
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // There is no catch here, so a failure from startActivity reaches the caller.
        context.startActivity(intent)
    }

    /**
     * 打开应用市场
     */
    fun openMarket(context: Context, pkg: String, defaultUrl: String?) {
        val appMarketsArr = arrayOf(
            "com.huawei.appmarket",
            "com.oppo.market",
            "com.heytap.market",
            "com.bbk.appstore",
            "com.xiaomi.market",
            "com.tencent.android.qqdownloader"
        )
        var appMarket: String? = null
        // The loop does not stop at the first match, so the installed store that comes last in the
        // list wins; if the first and fifth stores are installed, the fifth is used.
        for (market in appMarketsArr) {
            if (isAppInstalled(context, market)) {
                appMarket = market
            }
        }
        if (appMarket != null) {
            // If the market cannot open the details page, defaultUrl is opened instead.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("market://details?id=$pkg"))
                intent.setPackage(appMarket)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.applicationContext.startActivity(intent)
            } catch (e: Exception) {
                // With a null defaultUrl, a failed store launch is dropped silently.
                if (defaultUrl != null) openBrowser(context, defaultUrl)
            }
        } else if (defaultUrl != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(defaultUrl))
            // 启动页面
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
