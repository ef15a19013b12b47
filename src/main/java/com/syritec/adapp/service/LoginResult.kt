package com.syritec.adapp.service

/** 登录/注册结果：message 直接提示给用户 */
data class LoginResult(val success: Boolean, val message: String)
