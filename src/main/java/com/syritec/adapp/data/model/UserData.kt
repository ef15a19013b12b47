/*
 * Reads the login flag and the current user's fields from Prefs keys; fromPrefs builds a UserData
 * from them without checking isLoggedIn.
 */
package com.syritec.adapp.data.model

import com.syritec.adapp.util.Prefs

/** 本地保存的当前用户（UserService 写入的 Prefs 键） */
data class UserData(
    val userId: Long,
    val phone: String,
    val name: String,
    val avatar: String
) {
    companion object {
        fun isLoggedIn(): Boolean = Prefs.getBoolean("login_status", false)

        fun fromPrefs(): UserData = UserData(
            userId = Prefs.getLong("user_id"),
            phone = Prefs.getString("user_phone"),
            name = Prefs.getString("user_name"),
            avatar = Prefs.getString("user_avatar")
        )
    }
}
