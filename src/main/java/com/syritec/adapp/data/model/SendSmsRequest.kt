package com.syritec.adapp.data.model

/** 发送验证码请求体 */
data class SendSmsRequest(
    val mobile: String,
    val smsType: Int
)
