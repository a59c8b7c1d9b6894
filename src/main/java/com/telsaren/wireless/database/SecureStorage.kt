/*
 * Stores string values under string keys in one private SharedPreferences file; every instance
 * reads and writes that same file.
 */
package com.telsaren.wireless.database

import android.content.Context
import com.telsaren.wireless.FdsApplication
import javax.inject.Inject

class SecureStorage @Inject constructor() {

    /**
     * FdsApplication.onCreate must have run first, or reading the lateinit component throws.
     */
    private val preferences = FdsApplication.appComponent.context().getSharedPreferences("secure_storage", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun clear() = preferences.edit().clear().apply()
}
