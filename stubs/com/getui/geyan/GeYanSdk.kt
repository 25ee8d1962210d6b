// Stand-in for the GeYan one-click sign-in SDK (a carrier sign-in service that cannot be reached
// here). It answers "not available" to init, pre-login and login, unless a test's own call to
// answerSuccess gives the phone and token that a successful sign-in returns.
package com.getui.geyan

import android.content.Context

class GyResponse(
    private val success: Boolean,
    val code: Int,
    val msg: String,
    val gyuid: String? = null,
    val operator: String? = null,
    val phone: String? = null,
    val token: String? = null
) {
    fun isSuccess() = success
}

object GeYanSdk {
    const val CODE_NOT_AVAILABLE = 30001

    private var phone: String? = null
    private var token: String? = null

    /** For tests only: from now on the sign-in succeeds with this phone and token. */
    fun answerSuccess(phone: String, token: String) {
        this.phone = phone
        this.token = token
    }

    /** For tests only: back to "not available". */
    fun answerNotAvailable() {
        phone = null
        token = null
    }

    private fun answer(): GyResponse {
        val phone = phone
        return if (phone == null) {
            GyResponse(false, CODE_NOT_AVAILABLE, "一键登录服务不可用")
        } else {
            GyResponse(true, 100, "成功", "gy-$phone", "CM", phone, token)
        }
    }

    /**
     * Callbacks run at once on the caller's thread and ignore the context and the timeout, while
     * the real SDK answers only after it reaches the carrier.
     */
    fun init(context: Context, callback: (GyResponse) -> Unit) = callback(answer())

    fun preLogin(timeoutSeconds: Int, callback: (GyResponse) -> Unit) = callback(answer())

    fun login(callback: (GyResponse) -> Unit) = callback(answer())
}
