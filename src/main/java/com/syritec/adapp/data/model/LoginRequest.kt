package com.syritec.adapp.data.model

/** 登录请求体（validateType=1 为短信验证码） */
data class LoginRequest(
    val loginType: Int,
    val userSourceType: Int,
    val mobile: String,
    val validateType: Int,
    val securityCode: String,
    val deviceNo: String
)
