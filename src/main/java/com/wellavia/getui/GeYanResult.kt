package com.wellavia.getui

/** What the page receives (as Gson JSON) from a GeYan call. */
data class GeYanResult(
    val success: Boolean,
    val msg: String? = "",
    val code: Int = 0,
    val gyuid: String? = "",
    val operator: String? = "",
    val phone: String = "",
    val token: String = "",
    val extras: String = ""
)
