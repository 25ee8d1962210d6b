/*
 * Builds a mini program card and sends it to a WeChat chat through a new API object created with
 * Constants.APP_ID. The card carries the page path, mini program id, fallback web page, version
 * type, title, description and an optional thumbnail.
 */
package com.wellavia.lsbz.utils

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object ShareUtils {
    /**
     * Shares a mini program card to a WeChat chat.
     * @param type 0 release, 1 development, 2 preview version of the mini program
     * @return what the WeChat SDK answered to sendReq
     */
    fun shareToWxMiniProgram(
        ctx: Context, path: String, miniProgramId: String, webpageUrl: String,
        title: String, desc: String, thumbBase64: String, type: Int
    ): Boolean {
        val miniProgram = WXMiniProgramObject()
        miniProgram.webpageUrl = webpageUrl
        miniProgram.miniprogramType = type
        miniProgram.userName = miniProgramId
        miniProgram.path = path
        val msg = WXMediaMessage(miniProgram)
        msg.title = title
        msg.description = desc
        // An empty or undecodable thumbnail is left out instead of failing the share.
        Utils.base64ToBitmap(thumbBase64)?.let { msg.setThumbImage(it) }
        val req = SendMessageToWX.Req()
        // The millisecond timestamp keeps each transaction string distinct.
        req.transaction = "miniProgram" + System.currentTimeMillis()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        return WXAPIFactory.createWXAPI(ctx, Constants.APP_ID, false).sendReq(req)
    }
}
