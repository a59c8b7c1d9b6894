/*
 * Lets page JavaScript check, set, verify and reset the app password. Each action goes through
 * PasswordManager and is then reported to the listener.
 */
package com.telsaren.wireless.auth

import android.webkit.JavascriptInterface

class PasswordJSInterface(private val passwordManager: PasswordManager, private val listener: PasswordJSListener) {

    interface PasswordJSListener {
        fun onPasswordSet()
        fun onPasswordEntered(isCorrect: Boolean)
        fun onPasswordReset()
    }

    @JavascriptInterface
    fun hasPassword() = passwordManager.hasPassword()

    @JavascriptInterface
    fun setPassword(password: String) {
        // The password is stored before the callback, so the main page that opens next already
        // finds it.
        passwordManager.setPassword(password)
        listener.onPasswordSet()
    }

    @JavascriptInterface
    fun enterPassword(password: String) = listener.onPasswordEntered(passwordManager.isCorrect(password))

    /**
     * Only notifies the listener; removing the password is left to the listener.
     */
    @JavascriptInterface
    fun resetPassword() = listener.onPasswordReset()
}
