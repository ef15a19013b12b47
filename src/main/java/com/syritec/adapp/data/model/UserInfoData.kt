package com.syritec.adapp.data.model

/** 用户信息返回（字段都可能缺省） */
data class UserInfoData(
    val userId: Long? = null,
    val id: Long? = null,
    val mobile: String? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val userName: String? = null,
    val avatar: String? = null
)
