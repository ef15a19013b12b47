package com.syritec.adapp.viewmodel

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/** 一个交通标志：名称 + 含义。 */
data class TrafficSign(val name: String, val meaning: String)

/** 一组交通标志（警告、禁令、指示…），color 为该组占位图形的颜色，如 "#F9A825"。 */
data class TrafficSignGroup(val group: String, val color: String, val signs: List<TrafficSign>)

/**
 * 交通标志数据，来自 assets/traffic_signs.json。JkApplication starts init on an IO coroutine
 * without waiting, so groups starts empty and fills once the file is read; screens collect it.
 */
object TrafficLogoViewModel {
    private val _groups = MutableStateFlow<List<TrafficSignGroup>>(emptyList())
    val groups: StateFlow<List<TrafficSignGroup>> = _groups

    // Reads the file once; later calls (a screen opened before the app's load finished) return at
    // once when the data is already there.
    fun init(context: Context) {
        if (_groups.value.isNotEmpty()) return
        val text = context.applicationContext.assets.open("traffic_signs.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(text)
        _groups.value = (0 until arr.length()).map { i ->
            val groupJson = arr.getJSONObject(i)
            val signs = groupJson.getJSONArray("signs")
            TrafficSignGroup(
                group = groupJson.getString("group"),
                color = groupJson.getString("color"),
                signs = (0 until signs.length()).map { j ->
                    val signJson = signs.getJSONObject(j)
                    TrafficSign(signJson.getString("name"), signJson.getString("meaning"))
                }
            )
        }
    }
}
