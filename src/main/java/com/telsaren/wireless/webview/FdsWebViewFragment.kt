/*
 * Base class for fragments that host a WebView and push events into it as DOM CustomEvents. Events
 * are queued until the page reports that it has mounted, then go out together in one script.
 * Loading a new URL starts the wait again. Every queue change runs on the WebView's thread through
 * post.
 */
package com.telsaren.wireless.webview

import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.telsaren.wireless.R
import com.telsaren.wireless.auth.FingerprintHandler
import com.telsaren.wireless.auth.LoginViewModel
import com.telsaren.wireless.auth.PasswordManager
import javax.inject.Inject
import org.json.JSONObject

abstract class FdsWebViewFragment : Fragment() {

    @Inject
    lateinit var loginViewModel: LoginViewModel

    @Inject
    lateinit var passwordManager: PasswordManager

    @Inject
    lateinit var fingerprintHandler: FingerprintHandler

    /**
     * The subclass must set this before any method here runs.
     */
    lateinit var webView: WebView

    /**
     * Reading this needs an attached fragment, since the string comes from resources.
     */
    val productName get() = getString(R.string.app_name)

    // Events wait, in order, until the page has mounted.
    private val waitingEvents = mutableListOf<String>()
    private var isVueMounted = false

    fun loadUrl(url: String) {
        isVueMounted = false
        webView.loadUrl(url)
    }

    fun clearViewCache() = webView.clearCache(true)

    fun sendEvent(name: String, details: JSONObject = JSONObject()) = webView.post {
        // For example, the name "x" with {"a":1} becomes window.dispatchEvent(new CustomEvent("x",
        // {detail: {"a":1}})).
        waitingEvents += "window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)}, {detail: $details}))"
        if (isVueMounted) dispatchWaitingEvents()
    }

    fun onVueMounted() = webView.post {
        isVueMounted = true
        dispatchWaitingEvents()
    }

    private fun dispatchWaitingEvents() {
        if (waitingEvents.isEmpty()) return

        // Queued scripts are joined with ";" into one call, in the order they were queued.
        webView.evaluateJavascript(waitingEvents.joinToString(";"), null)
        waitingEvents.clear()
    }
}
