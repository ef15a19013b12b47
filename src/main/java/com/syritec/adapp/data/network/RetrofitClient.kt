package com.syritec.adapp.data.network

import android.content.Context
import com.syritec.adapp.R
import com.syritec.adapp.util.Prefs
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID

/**
 * 登录服务的网络客户端
 *
 * 地址取自资源 api_base_url（res/values/config.xml）；已保存的 user_token 随每个请求带上。
 */
object RetrofitClient {

    // Set by init from the resource; tests point it at their own server. A new value drops the
    // built service so the next call uses it.
    internal var baseUrl = ""
        set(value) { field = value; apiService = null }

    private var apiService: ApiService? = null

    fun init(context: Context) {
        baseUrl = context.getString(R.string.api_base_url)
    }

    fun getApiService(): ApiService = apiService ?: Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(
            OkHttpClient.Builder()
                // The token is read per request, so a login or logout takes effect at once.
                .addInterceptor { chain ->
                    val token = Prefs.getString("user_token", "")
                    val request = chain.request()
                    chain.proceed(
                        if (token.isBlank()) request
                        else request.newBuilder().header("Authorization", "Bearer $token").build()
                    )
                }
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
        .also { apiService = it }

    /** 设备号：首次生成后保存在 Prefs，之后不变 */
    fun getDeviceId(): String {
        val saved = Prefs.getString("device_id", "")
        if (saved.isNotBlank()) return saved
        val id = UUID.randomUUID().toString()
        Prefs.putString("device_id", id)
        return id
    }
}
