package com.syritec.adapp.ui.screens

import androidx.annotation.DrawableRes

/** 视频项：名称 + 本地封面资源 + 直链。 */
private data class VideoItem(val name: String, @DrawableRes val cover: Int, val url: String)
