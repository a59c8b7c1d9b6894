/*
 * Hosts the main web app in a WebView and bridges it to native features. onCreateView sets up the
 * WebView. It lets only URLs under the app's own origin load inside it, hands mail, phone and
 * other web links to system intents or Custom Tabs, serves welcome-page images from bundled assets
 * and exposes native helpers to page JavaScript under fixed names. onCreate must run first,
 * because it builds the OTP, PDF and welcome-page objects those helpers wrap, and it observes the
 * login view model to set the session cookie or clear state on logout. Pause, deep links,
 * notifications, PDF and speech results are reported as named events through sendEvent.
 */
package com.telsaren.wireless.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.Observer
import com.telsaren.wireless.FdsApplication
import com.telsaren.wireless.R
import com.telsaren.wireless.auth.FingerprintHandler
import com.telsaren.wireless.auth.FingerprintJSInterface
import com.telsaren.wireless.auth.OtpAuth
import com.telsaren.wireless.auth.OtpJSInterface
import com.telsaren.wireless.auth.PasswordJSInterface
import com.telsaren.wireless.auth.PasswordManager
import com.telsaren.wireless.auth.UserAccessJSInterface
import com.telsaren.wireless.chromecustomtabs.ChromeCustomTabs
import com.telsaren.wireless.database.SecureStorage
import com.telsaren.wireless.pdf.PdfHandler
import com.telsaren.wireless.pdf.PdfJSInterface
import com.telsaren.wireless.performance.PerformanceJSInterface
import com.telsaren.wireless.texttospeech.TextToSpeechHelper
import com.telsaren.wireless.texttospeech.TextToSpeechJSInterface
import com.telsaren.wireless.utils.AppVersion
import com.telsaren.wireless.utils.UtilJSInterface
import com.telsaren.wireless.webview.vue.VueJSInterface
import com.telsaren.wireless.welcomepage.WelcomePageImpl
import java.math.BigInteger
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import javax.inject.Inject
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class MainWebViewFragment : FdsWebViewFragment(), OtpJSInterface.OtpJSListener, PdfHandler.PdfDownloadListener, TextToSpeechHelper.TextToSpeechListener {

    /**
     * Session passed to Custom Tabs when a web link opens outside the WebView; it stays null until
     * setCustomTabsSession is called, and launch then receives null as is.
     */
    private var mCustomTabsSession: CustomTabsSession? = null

    @Inject
    lateinit var mSecureStorage: SecureStorage

    @Inject
    lateinit var mTextToSpeechHelper: TextToSpeechHelper

    /**
     * These are created in onCreate, not injected; onCreateView reads them to build the JavaScript
     * interfaces, so using them before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var mPdfHandler: PdfHandler
    private lateinit var mOtpAuth: OtpAuth
    private lateinit var mWelcomePageImpl: WelcomePageImpl

    init {
        // Injection runs at construction, so the injected helpers exist before any lifecycle
        // callback.
        FdsApplication.appComponent.inject(this)
    }

    fun setCustomTabsSession(session: CustomTabsSession?) {
        this.mCustomTabsSession = session
    }

    fun executeDeepLink(uri: Uri) {
        // The deep link reaches the page as a one-key JSON object whose "uri" holds the full URI
        // string.
        val details = JSONObject(mapOf("uri" to uri.toString()))
        sendEvent("applicationOnDeepLinked", details)
    }

    fun handleNotification(details: JSONObject) {
        sendEvent("applicationOnNotification", details)
    }

    override fun onPause() {
        super.onPause()

        sendEvent("applicationOnPause")
    }

    override fun onDestroy() {
        super.onDestroy()

        // The speech engine is shut down and child views are removed before the WebView is
        // destroyed; webView must not be used after this.
        mTextToSpeechHelper.shutdown()

        webView.removeAllViews()
        webView.destroy()
    }

    override fun onLogout() {
        loginViewModel.logout()
    }

    override fun onSuccessfulLogin(fdsSessionIdCookie: String,
                                   username: String,
                                   serial: String,
                                   key: String,
                                   counter: BigInteger,
                                   deviceId: String,
                                   dotNetUserId: String) {
        // This fragment only serves an existing session, so both login callbacks fail loudly with
        // UnsupportedOperationException if they are ever reached here.
        throw UnsupportedOperationException("onSuccessfulLogin() should only be called in LoginWebViewFragment")
    }

    override fun onFailedLogin(errorMessage: String) {
        throw UnsupportedOperationException("onFailedLogin() should only be called in LoginWebViewFragment")
    }

    override fun onPdfDownloadFinished(wasSuccessful: Boolean) {
        val details = JSONObject(mapOf(
                "wasSuccessful" to wasSuccessful
        ))

        sendEvent("applicationOnPdfDownloadFinished", details)
    }

    override fun onTextToSpeechStateChanged(state: Int) {
        val details = JSONObject(mapOf(
                "state" to state
        ))

        sendEvent("applicationOnTextToSpeechStateChanged", details)
    }

    private fun clearCookies() {
        val cookieManager = CookieManager.getInstance()

        // A null callback means no result is awaited; flush then writes the emptied cookie store
        // to persistent storage.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    // True when the WebView has not loaded any url yet; only checked on the main thread.
    private val isFirstUrlLoad: Boolean
        get() {
            // From a worker thread the getter logs a warning and answers false, so such a caller
            // never counts as the first load.
            if (Looper.getMainLooper().thread === Thread.currentThread()) {
                if (webView.url == null) {
                    return true
                }
            } else {
                Log.w(WebViewTag.get(), "WebView methods must be called on the main thread")
            }

            return false
        }

    private fun loadHomepage() {
        loadUrl("https://mobile.apps.example")
    }

    private fun logoutUser() {
        // Runs when the view model reports a logout: cached pages go first, then every cookie
        // including the session cookie, then the PDF handler is cleared.
        clearViewCache()
        clearCookies()

        mPdfHandler.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mOtpAuth = OtpAuth()
        mPdfHandler = PdfHandler(this)
        mSecureStorage = SecureStorage()

        mWelcomePageImpl = WelcomePageImpl()

        with(loginViewModel) {
            // The observer is tied to the fragment's lifecycle: true sets the session cookie and
            // may load the homepage, false clears local state.
            userLoggedIn.observe(this@MainWebViewFragment, Observer { userLoggedIn ->
                if (userLoggedIn) {
                    loginUser(fdsSessionId, isNewLoginSession)
                } else {
                    logoutUser()
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_main_web_view, container, false)

        webView = rootView.findViewById(R.id.web_view)

        // Third-party cookies are allowed for this WebView only, so embedded content from other
        // origins can keep its own cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        with(webView.settings) {
            // The default agent gets a space, the product name, a slash and the app version
            // appended, so the server can tell app traffic apart.
            userAgentString = "$userAgentString ${productName}/${AppVersion.getVersion(requireContext())}"
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        //
        // WebViewClient
        //
        webView.webViewClient = object : WebViewClient() {
            // Both overloads route through handleUrl: the String one is called by older WebView
            // versions, the request one by newer ones. Returning true keeps the WebView from
            // loading the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                return handleUrl(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUrl(request.url.toString())
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Welcome-page images come from app assets instead of the network, but only while
                // the welcome page is not shown; every other request returns null and is fetched
                // normally.
                if (!mWelcomePageImpl.isShown()) {
                    val requestUri = request.url

                    if (requestUri.toString().contains("/static/img/welcome-page")) {
                        val resource = requestUri.lastPathSegment
                        resource?.let {
                            // The type is picked by extension alone: "logo.png" is served as PNG
                            // from assets path welcome-page/logo.png, while anything else, even
                            // "logo.jpg", is served as SVG.
                            val mime = when (it.endsWith(".png")) {
                                true -> "image/png"
                                false -> "image/svg+xml"
                            }

                            return getWebResourceResponse(mime, "welcome-page/$resource")
                        }
                    }
                }

                return null
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Hiding the WebView while a page loads and showing it when loading finishes keeps
                // half-rendered pages off screen.
                view?.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String) {
                view?.visibility = View.VISIBLE
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                try {
                    val host = URI(error.url).host
                    if (host == "mobile.staging-cauth.example"
                            || host == "rtgateway-ih-vip.prod.example"
                            || host == "rtgateway-qa-vip.prod.example"
                    ) {
                        handler.proceed()
                    } else {
                        handler.cancel()
                    }
                } catch (e: URISyntaxException) {
                    handler.cancel()
                }
            }

            // Decides where a navigation goes: false lets the WebView load it, true means the app
            // took it over or dropped it. Checks run in order: app origin, mailto, tel, any web
            // URL, else a log line. For example, a "tel:" link opens the dialer with the number
            // filled in, and the WebView stays on its current page.
            private fun handleUrl(unsafeUrl: String): Boolean {
                // Internal urls.
                if (unsafeUrl.startsWith("https://mobile.apps.example/")) {
                    return false    // continue loading normally
                }

                // External urls.
                when {
                    unsafeUrl.startsWith("mailto:") -> {
                        // runCatching swallows any exception from startActivity, such as when no
                        // app can handle the intent, so the tap just does nothing.
                        runCatching { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(unsafeUrl))) }
                    }

                    unsafeUrl.startsWith("tel:") -> {
                        runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(unsafeUrl))) }
                    }

                    isWebUrl(unsafeUrl) -> {
                        ChromeCustomTabs.launch(requireContext(), Uri.parse(unsafeUrl), mCustomTabsSession)
                    }

                    else -> {
                        Log.w(WebViewTag.get(), "Could not open url: $unsafeUrl")
                    }
                }

                // NOTE: Stop the WebView, if applicable.
                return true
            }

            private fun isWebUrl(unsafeUrl: String): Boolean {
                // Lower-casing first lets mixed-case schemes match; the whole string must match,
                // so text that merely contains a URL does not count.
                return Patterns.WEB_URL.matcher(unsafeUrl.toLowerCase(Locale.getDefault())).matches()
            }
        }

        webView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only the down press of Back is consumed and reported, so one press sends one
                // event to the page instead of navigating WebView history; the up press and all
                // other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    sendEvent("applicationOnHardwareBackButton")
                    return true
                }

                return false
            }
        })

        // Each helper becomes a global object in page JavaScript under the given name. The host
        // activity is cast to the listener types, so it must implement UtilJSListener,
        // PasswordJSListener and FingerprintJSListener, or these lines throw ClassCastException.
        webView.addJavascriptInterface(OtpJSInterface(mOtpAuth, this), "fdsOtpAuth")
        webView.addJavascriptInterface(PdfJSInterface(mPdfHandler), "fdsPdfHandler")
        webView.addJavascriptInterface(UtilJSInterface(requireContext() as UtilJSInterface.UtilJSListener, mWelcomePageImpl), "fdsUtil")
        webView.addJavascriptInterface(VueJSInterface(this), "fdsVue")
        webView.addJavascriptInterface(PerformanceJSInterface(), "fdsPerformance")
        webView.addJavascriptInterface(UserAccessJSInterface(mSecureStorage), "fdsUserAccess")
        webView.addJavascriptInterface(PasswordJSInterface(passwordManager, context as PasswordJSInterface.PasswordJSListener), "fdsPassword")
        webView.addJavascriptInterface(FingerprintJSInterface(fingerprintHandler, context as FingerprintJSInterface.FingerprintJSListener), "fdsFingerprint")

        with(mTextToSpeechHelper) {
            // The speech bridge is exposed, and the fragment registered as listener, only when the
            // device supports speech, so pages must check that fdsTextToSpeech exists before
            // calling it.
            if (isSupported) {
                addListener(this@MainWebViewFragment)

                webView.addJavascriptInterface(TextToSpeechJSInterface(this), "fdsTextToSpeech")
            }
        }

        return rootView
    }

    private fun loginUser(fdsSessionId: String, isNewLoginSession: Boolean) {
        // The session cookie is set on the app origin, and loading waits for the callback so the
        // homepage request already carries it. Home loads when nothing has loaded yet or the login
        // is new. For example, an old session on an already loaded page keeps that page and sends
        // no event, while a new session reloads home and reports applicationOnLoginFinished with
        // wasSuccessful true.
        CookieManager.getInstance().setCookie("https://mobile.apps.example", fdsSessionId, object : ValueCallback<Boolean> {
            override fun onReceiveValue(success: Boolean) {
                if (success) {
                    if (isFirstUrlLoad || isNewLoginSession) {
                        loadHomepage()

                        if (isNewLoginSession) {
                            val details = JSONObject(mapOf(
                                    "wasSuccessful" to true
                            ))

                            sendEvent("applicationOnLoginFinished", details)
                        }
                    }
                } else {
                    Log.e(WebViewTag.get(), "Unable to set the cookies")
                }
            }
        })
    }

    private fun getWebResourceResponse(mimeType: String, resource: String): WebResourceResponse? {
        // Opens an asset stream for the response; a missing file is logged and null is returned,
        // so the WebView falls back to the network request.
        return try {
            WebResourceResponse(mimeType, "UTF-8", requireContext().assets.open(resource))
        } catch (e: Exception) {
            Log.w(WebViewTag.get(), "Raw resource not found: ${e.message}")
            null
        }
    }
}
