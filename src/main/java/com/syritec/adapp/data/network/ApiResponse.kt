package com.syritec.adapp.data.network

// Every field has a default, so Gson builds these through the no-argument constructor and a field
// missing from the JSON keeps its default instead of becoming null.

/** 接口统一返回 */
data class ApiResponse<T>(
    val success: Boolean = false,
    val msg: String = "",
    val data: T? = null
)

/** 登录返回：accessToken 优先，为空时用 token */
data class LoginData(
    val accessToken: String = "",
    val token: String = ""
)
