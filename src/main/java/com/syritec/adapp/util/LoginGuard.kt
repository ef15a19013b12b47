/*
 * Opens a route only for a logged-in user and sends anyone else to the login route instead.
 */
package com.syritec.adapp.util

import androidx.navigation.NavController
import com.syritec.adapp.service.UserService

/** 需要登录的入口：已登录直接打开，否则先去登录页 */
object LoginGuard {
    fun requireLoginAndNavigate(navController: NavController, route: String) {
        if (UserService.isLoggedIn()) navController.navigate(route) else navController.navigate("login")
    }
}
