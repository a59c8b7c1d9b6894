/*
 * Hosts the login page, loaded from a bundled asset in a WebView, and connects its JavaScript to
 * native helpers through several named bridge objects. onCreate runs dependency injection before
 * onCreateView builds the bridges, which read fields such as passwordManager and
 * fingerprintHandler. Native code drives the page by sending named events. The OTP bridge reports
 * login results back through this fragment's listener callbacks, which forward them to
 * loginViewModel.
 */
package com.telsaren.wireless.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telsaren.wireless.FdsApplication
import com.telsaren.wireless.R
import com.telsaren.wireless.auth.FingerprintJSInterface
import com.telsaren.wireless.auth.OtpAuth
import com.telsaren.wireless.auth.OtpJSInterface
import com.telsaren.wireless.auth.PasswordJSInterface
import com.telsaren.wireless.utils.AppVersion
import com.telsaren.wireless.utils.UtilJSInterface
import com.telsaren.wireless.webview.vue.VueJSInterface
import java.math.BigInteger

/**
 * Fragment for the web-based login page.
 */

@SuppressLint("SetJavaScriptEnabled")
class LoginWebViewFragment : FdsWebViewFragment(), OtpJSInterface.OtpJSListener {

    // Hides the web view while a page is loading and shows it again once loaded.
    private class PageVisibilityClient : WebViewClient() {
        /**
         * Together with onPageFinished this keeps the view hidden from the start of each
         * navigation until it ends, and a redirect starts the hiding again.
         */
        override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
            view?.apply {
                visibility = View.GONE
            }
        }

        override fun onPageFinished(view: WebView?, url: String) {
            view?.apply {
                visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_login_web_view, container, false)
        webView = rootView.findViewById(R.id.web_view)

        with(webView.settings) {
            // Appends productName and the app version to the WebView's existing user agent instead
            // of replacing it.
            userAgentString = "$userAgentString ${productName}/${AppVersion.getVersion(requireContext())}"
            // The login page runs from a file URL, so these flags decide which other file and
            // cross-origin URLs its scripts may reach.
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptEnabled = true
        }

        webView.webViewClient = PageVisibilityClient()

        // The hosting context must implement each cast listener interface, or creating the view
        // fails with a ClassCastException.
        webView.addJavascriptInterface(UtilJSInterface(context as UtilJSInterface.UtilJSListener, null), "fdsUtil")
        // This fragment is the OTP listener, so onFailedLogin and onSuccessfulLogin below receive
        // its results.
        webView.addJavascriptInterface(OtpJSInterface(OtpAuth(), this), "fdsOtpAuth")
        webView.addJavascriptInterface(VueJSInterface(this), "fdsVue")
        webView.addJavascriptInterface(PasswordJSInterface(passwordManager, context as PasswordJSInterface.PasswordJSListener), "fdsPassword")
        webView.addJavascriptInterface(FingerprintJSInterface(fingerprintHandler, context as FingerprintJSInterface.FingerprintJSListener), "fdsFingerprint")
        // Loads the page only after all bridges are added, because WebView exposes added objects
        // to pages loaded afterwards.
        loadLoginPage()

        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FdsApplication.appComponent.inject(this)
    }

    private fun loadLoginPage() {
        loadUrl("file:///android_asset/login/index.html")
    }

    override fun onLogout() {
        // Logout is handled only in MainWebViewFragment, so a call here throws.
        throw UnsupportedOperationException("onLogout() should get called only in MainWebViewFragment")
    }

    /**
     * The page must listen for these exact event names.
     */
    fun openEnterPasswordPage() {
        sendEvent("applicationOnEnterPassword")
    }

    fun openSetPasswordPage() {
        sendEvent("applicationOnSetPassword")
    }

    fun reset() {
        sendEvent("applicationOnReset")
    }

    override fun onFailedLogin(errorMessage: String) {
        loginViewModel.onLoginFailed()
    }

    override fun onSuccessfulLogin(
            fdsSessionIdCookie: String,
            username: String,
            serial: String,
            key: String,
            counter: BigInteger,
            deviceId: String,
            dotNetUserId: String
    ) {
        // Forwards every credential unchanged, with a fixed true as the last argument.
        loginViewModel.onLoginSuccess(
            fdsSessionIdCookie,
            username,
            serial,
            key,
            counter,
            deviceId,
            dotNetUserId,
            true
        )
    }

    companion object
}
