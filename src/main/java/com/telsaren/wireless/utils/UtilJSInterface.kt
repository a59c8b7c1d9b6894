/*
 * Lets page JavaScript close the app and mark the welcome page as shown; the marking does nothing
 * when no WelcomePageImpl was given.
 */
package com.telsaren.wireless.utils

import android.webkit.JavascriptInterface
import com.telsaren.wireless.welcomepage.WelcomePageImpl

class UtilJSInterface(private val listener: UtilJSListener, private val welcomePage: WelcomePageImpl?) {

    interface UtilJSListener {
        fun onCloseApplication()
    }

    @JavascriptInterface
    fun setWelcomePageShown() {
        welcomePage?.setShown()
    }

    @JavascriptInterface
    fun closeApplication() = listener.onCloseApplication()
}
