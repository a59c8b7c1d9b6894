/*
 * Lets page JavaScript read and write any key of the shared secure storage, including the keys
 * saved at login; get returns null for a missing key.
 */
package com.telsaren.wireless.auth

import android.webkit.JavascriptInterface
import com.telsaren.wireless.database.SecureStorage

class UserAccessJSInterface(private val secureStorage: SecureStorage) {

    @JavascriptInterface
    fun get(key: String) = secureStorage.get(key)

    @JavascriptInterface
    fun set(key: String, value: String) = secureStorage.put(key, value)
}
