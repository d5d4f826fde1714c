/*
 * Wraps one SharedPreferences file behind a process-wide singleton reached through getOrCreate,
 * with typed getters and setters. Construction loads the file and opens one editor into companion
 * fields, which every method then uses.
 */
package com.torneza

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesManager @SuppressLint("CommitPrefEdits") constructor(context: Context, name: String, mode: Int) {
    companion object {
        private var instance: SharedPreferencesManager? = null

        // Shared by all instances; each new instance replaces them
        private lateinit var preferences: SharedPreferences
        private lateinit var editor: SharedPreferences.Editor

        /**
         * Returns null until getOrCreate has run once.
         */
        fun getInstance(): SharedPreferencesManager? {
            return instance
        }

        /**
         * Only the first call's name and mode take effect; later calls return that same instance
         * whatever arguments they pass.
         */
        fun getOrCreate(context: Context, name: String, mode: Int): SharedPreferencesManager {
            if (instance == null) {
                instance = PreferencesFactory(context, name, mode).create()
            }
            return instance as SharedPreferencesManager
        }
    }

    private class PreferencesFactory(
        context: Context,
        name: String,
        mode: Int
    ) {
        private val context: Context = context
        private val name: String = name
        private val mode: Int = mode

        fun create(): SharedPreferencesManager {
            return SharedPreferencesManager(context, name, mode)
        }
    }

    init {
        preferences = context.getSharedPreferences(name, mode)
        editor = preferences.edit()
    }

    fun getBoolean(key: String, defaultBool: Boolean): Boolean {
        return preferences.getBoolean(key, defaultBool)
    }

    fun getString(key: String, defaultValue: String): String? {
        return preferences.getString(key, defaultValue)
    }

    fun remove(key: String) {
        // Each write goes through the one shared editor and apply, so memory updates at once while
        // the disk write happens in the background.
        editor.remove(key).apply()
    }

    fun putString(key: String, value: String) {
        editor.putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }
}
