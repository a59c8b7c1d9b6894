/*
 * Bridge from page JavaScript to the OTP generator and to the login-result listener. Counters
 * arrive as decimal strings and are parsed to BigInteger, so a non-numeric counter throws
 * NumberFormatException before the listener is called.
 */
package com.telsaren.wireless.auth

import android.webkit.JavascriptInterface
import java.math.BigInteger

class OtpJSInterface(private val otpAuth: OtpAuth, private val listener: OtpJSListener) {

    interface OtpJSListener {
        /**
         * The counter arrives already parsed; the other values pass through exactly as the page
         * sent them.
         */
        fun onSuccessfulLogin(fdsSessionIdCookie: String, username: String, serial: String, key: String, counter: BigInteger, deviceId: String, dotNetUserId: String)
        fun onFailedLogin(errorMessage: String)
        fun onLogout()
    }

    @JavascriptInterface
    fun generateOtp(key: String, counter: String) = otpAuth.generateOtp(key, BigInteger(counter))

    @JavascriptInterface
    fun loginSucceeded(fdsSessionIdCookie: String, username: String, serial: String, key: String, counter: String, deviceId: String, dotNetUserId: String) =
            listener.onSuccessfulLogin(fdsSessionIdCookie, username, serial, key, BigInteger(counter), deviceId, dotNetUserId)

    @JavascriptInterface
    fun loginFailed(errorMessage: String) = listener.onFailedLogin(errorMessage)

    @JavascriptInterface
    fun logout() = listener.onLogout()
}
