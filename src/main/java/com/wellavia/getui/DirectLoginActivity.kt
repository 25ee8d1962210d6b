/*
 * Wraps GeYan one-click login in a screen that is launched for a result. The companion forwards
 * init and preLogin outcomes to plain lambdas. start packs the logo, slogan, title, mode and an
 * ext string into the launching Intent. onCreate reads those extras back into the layout. The
 * button calls GeYanSdk.login, and its response decides whether a result is set before the screen
 * closes.
 */
package com.wellavia.getui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.getui.geyan.GeYanSdk
import com.getui.geyan.GyResponse
import com.wellavia.lsbz.R

/**
 * The one-click sign-in screen. On success it finishes with KEY_PHONE, KEY_TOKEN and KEY_EXTRA;
 * on failure or back it finishes with no data.
 */
class DirectLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct_login)
        findViewById<ImageView>(R.id.login_logo).setImageResource(intent.getIntExtra(EXTRA_LOGO, 0))
        findViewById<TextView>(R.id.login_slogan).text = intent.getStringExtra(EXTRA_SLOGAN)
        findViewById<TextView>(R.id.login_title).text = intent.getStringExtra(EXTRA_TITLE)
        // The label changes only for an explicit false. Without the extra, the default true keeps
        // the layout's own text.
        if (!intent.getBooleanExtra(EXTRA_IS_LOGIN, true)) findViewById<Button>(R.id.login_button).text = "本机号码一键绑定"
        findViewById<Button>(R.id.login_button).setOnClickListener {
            GeYanSdk.login { resp ->
                if (resp.isSuccess()) {
                    val data = Intent()
                    data.putExtra(KEY_PHONE, resp.phone)
                    data.putExtra(KEY_TOKEN, resp.token)
                    // Copied from the launching Intent, so the caller gets back exactly the ext it
                    // passed to start.
                    data.putExtra(KEY_EXTRA, intent.getStringExtra(KEY_EXTRA))
                    setResult(RESULT_OK, data)
                }
                // Runs for every response. When setResult was not called, the launcher sees
                // RESULT_CANCELED with null data.
                finish()
            }
        }
    }

    companion object {
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_TOKEN = "KEY_TOKEN"
        const val KEY_EXTRA = "KEY_EXTRA"
        private const val EXTRA_LOGO = "logo"
        private const val EXTRA_SLOGAN = "slogan"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_IS_LOGIN = "isLogin"

        fun initGySdk(ctx: Context, callback: (code: Int, response: GyResponse?) -> Unit) {
            // Passes the code and the whole response unfiltered, so the caller decides what counts
            // as success.
            GeYanSdk.init(ctx) { callback(it.code, it) }
        }

        fun preLogin(timeoutSeconds: Int, callback: (isSuccess: Boolean, response: GyResponse?) -> Unit) {
            // timeoutSeconds goes to the SDK unchanged. The callback gets isSuccess() together
            // with the raw response.
            GeYanSdk.preLogin(timeoutSeconds) { callback(it.isSuccess(), it) }
        }

        /**
         * Opens the sign-in screen through [launcher]; [isLogin] true signs in, false binds the phone.
         * [loginType] and [appId] identify the GeYan account, which the sign-in service here does not ask for.
         */
        fun start(
            launcher: ActivityResultLauncher<Intent>, ctx: Context, logoRes: Int, slogan: String, title: String,
            loginType: String, appId: String, isLogin: Boolean, ext: String
        ) {
            val intent = Intent(ctx, DirectLoginActivity::class.java)
            intent.putExtra(EXTRA_LOGO, logoRes)
            intent.putExtra(EXTRA_SLOGAN, slogan)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_IS_LOGIN, isLogin)
            intent.putExtra(KEY_EXTRA, ext)
            launcher.launch(intent)
        }
    }
}
