/*
 * Receives WeChat callbacks: handle passes each intent to the SDK, which calls onReq or onResp,
 * and both callbacks finish the activity. Login answers are stored in preferences as error code,
 * state and code instead of being delivered directly.
 */
package com.wellavia.lsbz.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wellavia.lsbz.utils.Constants
import com.wellavia.lsbz.utils.PreferenceHelper

/** WeChat calls back here; a login answer is kept for MainActivity.onResume. */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback when the activity is reused.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false)
        // false means the SDK did not take the intent, so the activity closes itself.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            val sp = PreferenceHelper.instance()
            PreferenceHelper.setWxLoginRetCode(sp, resp.errCode)
            PreferenceHelper.setWxLoginState(sp, resp.state)
            PreferenceHelper.setWxLoginCode(sp, resp.code)
        }
        finish()
    }
}
