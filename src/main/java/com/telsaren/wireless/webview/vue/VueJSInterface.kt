/*
 * Lets the page report that it has mounted, which releases the fragment's queued events.
 */
package com.telsaren.wireless.webview.vue

import android.webkit.JavascriptInterface
import com.telsaren.wireless.webview.FdsWebViewFragment

class VueJSInterface(private val fragment: FdsWebViewFragment) {

    @JavascriptInterface
    fun mounted() = fragment.onVueMounted()
}
