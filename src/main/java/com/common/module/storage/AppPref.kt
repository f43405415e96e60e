package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store, one SharedPreferences file; initialize runs once in the Application.
 */
class AppPref private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /**
     * Reads the value stored under key, of the type of defaultValue; defaultValue when none is.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getPref(key: String, defaultValue: T): T = when (defaultValue) {
        is Boolean -> sharedPreferences.getBoolean(key, defaultValue)
        is Int -> sharedPreferences.getInt(key, defaultValue)
        is Long -> sharedPreferences.getLong(key, defaultValue)
        is Float -> sharedPreferences.getFloat(key, defaultValue)
        is String -> sharedPreferences.getString(key, defaultValue)
        else -> defaultValue
    } as T

    fun setValue(key: String, value: Any) {
        val editor = sharedPreferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    companion object {
        private const val PREF_FILE = "app_pref"
        private var appPref: AppPref? = null

        fun initialize(context: Context) {
            appPref = AppPref(context.applicationContext)
        }

        fun getInstance(): AppPref = appPref!!
    }
}
