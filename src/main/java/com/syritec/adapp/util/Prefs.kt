/*
 * Wraps one private SharedPreferences file in typed getters and setters; init must run before any
 * other call, or the lateinit field throws.
 */
package com.syritec.adapp.util

import android.content.Context
import android.content.SharedPreferences

/** The app's one SharedPreferences file. */
object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("jk_prefs", Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun getInt(key: String, default: Int = 0): Int = sp.getInt(key, default)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getLong(key: String, default: Long = 0L): Long = sp.getLong(key, default)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    /**
     * The platform getter can return null, so the default is substituted.
     */
    fun getString(key: String, default: String = ""): String = sp.getString(key, default) ?: default
    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()
    fun remove(key: String) = sp.edit().remove(key).apply()

    /**
     * Matching keys are removed through one editor and written with a single asynchronous apply;
     * for example, prefixes ["a_"] remove "a_1" and "a_x" but keep "b_a_1".
     */
    fun removeByPrefix(prefixes: List<String>) {
        val editor = sp.edit()
        sp.all.keys.filter { key -> prefixes.any { key.startsWith(it) } }.forEach { editor.remove(it) }
        editor.apply()
    }
}
