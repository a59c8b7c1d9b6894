/*
 * Lets page JavaScript ask whether fingerprint unlock is possible and start a scan whose results
 * go straight to the listener.
 */
package com.telsaren.wireless.auth

import android.webkit.JavascriptInterface

class FingerprintJSInterface(private val fingerprintHandler: FingerprintHandler, private val listener: FingerprintJSListener) {

    interface FingerprintJSListener {
        fun onFingerprintAuthenticated(isAuthenticated: Boolean)
    }

    @JavascriptInterface
    fun isAvailable() = fingerprintHandler.isAvailable

    @JavascriptInterface
    fun authenticate() = fingerprintHandler.authenticate(listener::onFingerprintAuthenticated)
}
