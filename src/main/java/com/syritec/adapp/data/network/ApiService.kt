package com.syritec.adapp.data.network

import com.syritec.adapp.data.model.LoginRequest
import com.syritec.adapp.data.model.SendSmsRequest
import com.syritec.adapp.data.model.UserInfoData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** 登录服务接口（路径相对于 api_base_url） */
interface ApiService {

    /** 发送短信验证码 */
    @POST("api/sms/send")
    suspend fun sendSmsCode(@Body body: SendSmsRequest): ApiResponse<Any>

    /** 验证码登录 */
    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<LoginData>

    /** 当前用户信息（凭请求头里的 token） */
    @GET("api/user/info")
    suspend fun getUserInfo(): ApiResponse<UserInfoData>
}
