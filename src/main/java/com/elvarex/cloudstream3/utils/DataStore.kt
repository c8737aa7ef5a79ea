package com.elvarex.cloudstream3.utils

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

/** The app's key store: each value is kept as JSON in one shared-prefs file, under its key. */
object DataStore {
    private const val PREFERENCES_NAME = "rebuild_preference"

    val mapper: ObjectMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /** The single prefs key that a folder and a path are stored under. */
    fun getFolderName(folder: String, path: String): String = "$folder/$path"

    fun Context.getSharedPrefs(): SharedPreferences =
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun <T> Context.setKey(path: String, value: T) {
        getSharedPrefs().edit().putString(path, mapper.writeValueAsString(value)).apply()
    }

    /** Removes every key of [folder] and returns how many there were. */
    fun Context.removeKeys(folder: String): Int {
        val prefs = getSharedPrefs()
        val keys = prefs.all.keys.filter { it.startsWith("$folder/") }
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
        return keys.size
    }
}
