package com.syritec.adapp.ui.screens

/** 数据结构 */
private data class LightQ(val instruction: String, val correct: Int, val explain: String)
