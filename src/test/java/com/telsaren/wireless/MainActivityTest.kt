/*
 * Drives MainActivity under Robolectric through the login, password, fingerprint and main-page
 * flows, calling the JavaScript bridge objects directly, as page code would. Assertions read the
 * shadow WebView's last loaded URL and last evaluated script, along with the cookie jar and secure
 * storage.
 */
package com.telsaren.wireless

import android.content.*
import android.content.pm.*
import android.net.*
import android.os.*
import android.webkit.*
import com.sun.net.httpserver.HttpServer
import com.telsaren.wireless.auth.*
import com.telsaren.wireless.database.SecureStorage
import com.telsaren.wireless.pdf.PdfJSInterface
import com.telsaren.wireless.performance.PerformanceJSInterface
import com.telsaren.wireless.texttospeech.TextToSpeechJSInterface
import com.telsaren.wireless.utils.UtilJSInterface
import com.telsaren.wireless.webview.*
import com.telsaren.wireless.webview.vue.VueJSInterface
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val home = "https://mobile.apps.example"

    // Idles the main looper first, so posted fragment swaps and web view posts have run.
    private val page: FdsWebViewFragment
        get() = ShadowLooper.idleMainLooper().let { controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as FdsWebViewFragment }
    private val webView get() = shadowOf(page.webView)
    private val cookie get() = CookieManager.getInstance().getCookie(home)
    private val otpAuth get() = js<OtpJSInterface>("fdsOtpAuth")
    private val password get() = js<PasswordJSInterface>("fdsPassword")

    private inline fun <reified T> js(name: String) = webView.getJavascriptInterface(name) as T
    private val util get() = js<UtilJSInterface>("fdsUtil")
    // True when the last script run in the current web view contains the given text.
    private fun sent(event: String) = webView.lastEvaluatedJavascript.orEmpty().contains(event)
    // Acts as the page's mount callback, releasing any queued events.
    private fun mount() = js<VueJSInterface>("fdsVue").mounted()

    // Stores a password and an old session cookie before setup, so the app starts as a returning
    // user who is asked for the password.
    private fun start() {
        PasswordManager(SecureStorage()).setPassword("1234")
        SecureStorage().put("fdsSessionIdCookie", "fdsSessionId=old")
        controller.setup()
        mount()
    }

    @Test
    fun startShowsTheLoginPage() {
        controller.setup()
        assertEquals("file:///android_asset/login/index.html", webView.lastLoadedUrl)
        assertTrue(page.webView.settings.userAgentString.endsWith(" Wireless/1.0"))
        // A failed login keeps the login page on screen.
        otpAuth.loginFailed("bad password")
        assertTrue(page is LoginWebViewFragment)
    }

    @Test
    fun passwordResumesTheSessionAndALoginAfterLogoutSetsANewOne() {
        start()
        // A wrong password asks for it again; the right one resumes the stored session on the main
        // page.
        password.enterPassword("wrong")
        assertTrue(sent("applicationOnEnterPassword"))
        password.enterPassword("1234")
        mount()
        assertEquals(home to "fdsSessionId=old", webView.lastLoadedUrl to cookie)

        // Kept because logout swaps in a new fragment with a new web view.
        val mainWebView = webView
        otpAuth.logout()
        // Logout returns to the login page, clears the cache, the cookie and the password, and
        // removes the speech bridge from the old web view.
        assertTrue(page is LoginWebViewFragment && mainWebView.wasClearCacheCalled() && cookie == null && !password.hasPassword())
        assertNull(mainWebView.getJavascriptInterface("fdsTextToSpeech"))
        // With no password left, a login leads to the set-password page and then to the main page
        // with the new cookie.
        otpAuth.loginSucceeded("fdsSessionId=abc", "ann", "s", "k", "5", "d", "u")
        mount()
        assertTrue(sent("applicationOnSetPassword"))
        password.setPassword("4321")
        mount()
        assertEquals(home to "fdsSessionId=abc", webView.lastLoadedUrl to cookie)
        assertTrue(sent("applicationOnLoginFinished\", {detail: {\"wasSuccessful\":true"))
        // Values written by login and by JavaScript land in the same storage.
        val userAccess = js<UserAccessJSInterface>("fdsUserAccess")
        userAccess.set("token", "t")
        assertEquals("ann t", userAccess.get("username") + " " + SecureStorage().get("token"))
        // Checks the code computed for a fixed hex key with counter 1.
        assertEquals("287082", otpAuth.generateOtp("3132333435363738393031323334353637383930", "1"))
    }

    @Test
    fun recognisedFingerResumesTheSessionAndResetForgetsThePassword() {
        start()
        val fingerprint = js<FingerprintJSInterface>("fdsFingerprint")
        // Fingerprint unlock stays unavailable until the shadow reports a sensor and an enrolled
        // print.
        assertFalse(fingerprint.isAvailable())
        val sensor = Shadow.extract<ShadowFingerprintManager>(controller.get().getSystemService(Context.FINGERPRINT_SERVICE))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        assertTrue(fingerprint.isAvailable())
        fingerprint.authenticate()
        // A failed scan asks for the password. After a reset, a recognised print resumes the
        // session, but with no password stored the set-password page opens.
        sensor.authenticationFails()
        assertTrue(sent("applicationOnEnterPassword"))
        password.resetPassword()
        assertTrue(sent("applicationOnReset") && !password.hasPassword())
        fingerprint.authenticate()
        sensor.authenticationSucceeds()
        assertTrue(sent("applicationOnSetPassword"))
    }

    @Test
    fun mainPageTakesLinksIntentsSpeechAndPdfsThatLogoutDeletes() {
        // Registers a speech engine before start, so speech is supported.
        val engine = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "tts" } }
        shadowOf(controller.get().packageManager).addResolveInfoForIntent(Intent("android.intent.action.TTS_SERVICE"), engine)
        start()
        otpAuth.loginSucceeded("fdsSessionId=abc", "ann", "s", "k", "5", "d", "u")
        // Speaking before mount queues both state events, which then leave in one script: speaking
        // (1), then idle (0).
        js<TextToSpeechJSInterface>("fdsTextToSpeech").speak("Hello")
        mount()
        assertTrue(webView.lastEvaluatedJavascript.matches(Regex(".*\\{\"state\":1}.*;.*\\{\"state\":0}.*")))
        val main = page.webView
        val client = webView.webViewClient
        // Home links stay in the web view. Other schemes, and a host that merely starts with the
        // home text, are handed out.
        assertFalse(client.shouldOverrideUrlLoading(main, "$home/offers"))
        val urls = listOf("x:y", "tel:5", "mailto:a@b", "$home.bz/")
        assertTrue(urls.all { client.shouldOverrideUrlLoading(main, it) })
        // The three external intents come back newest first.
        assertEquals(urls.drop(1).reversed(), List(3) { shadowOf(controller.get()).nextStartedActivity.dataString })
        // From here on, starting an activity that nothing matches throws, yet tel: is still
        // reported as handled.
        shadowOf(controller.get().application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(main, "tel:5"))
        // A proxy whose every method returns the image URI, so getUrl yields the welcome image.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse("$home/static/img/welcome-page/welcome.png") }
        // The welcome image is served locally until the page is marked shown; after that, the
        // request is left alone.
        assertEquals("image/png", client.shouldInterceptRequest(main, request as WebResourceRequest)?.mimeType)
        util.setWelcomePageShown()
        assertNull(client.shouldInterceptRequest(main, request))
        val performance = js<PerformanceJSInterface>("fdsPerformance")
        val time = performance.getTimeSinceStart()
        // Robolectric's clock moves only when told to, so sleep adds exactly 5 ms.
        SystemClock.sleep(5)
        assertEquals(time + 5, performance.getTimeSinceStart())
        controller.pause()
        assertTrue(sent("applicationOnPause"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$home/offers/7")))
        // JSONObject escapes the slashes in the deep-link URI.
        assertTrue(sent("applicationOnDeepLinked\", {detail: {\"uri\":\"https:\\/\\/mobile.apps.example\\/offers\\/7\""))
        controller.newIntent(Intent().putExtra("offer", "7"))
        assertTrue(sent("applicationOnNotification\", {detail: {\"offer\":\"7\""))

        // Port 0 picks a free port. The handler echoes the request's Cookie header as the body, so
        // the file text shows the cookie was sent.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(exchange.requestHeaders.getFirst("Cookie").toByteArray()) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/a.pdf"
        CookieManager.getInstance().setCookie(url, "fdsSessionId=abc")
        // New PDFs are found by comparing the temp directory before and after the download.
        val pdfs = { File(System.getProperty("java.io.tmpdir")).listFiles { file -> file.name.endsWith(".pdf") }!!.toSet() }
        val before = pdfs()
        download(url, true)
        val pdf = (pdfs() - before).single()
        assertEquals("fdsSessionId=abc", pdf.readText())
        server.stop(0)
        // With the server stopped, the download fails and reports false.
        download(url, false)
        otpAuth.logout()
        // Logout deletes the downloaded PDFs and shuts down speech.
        assertTrue(page is LoginWebViewFragment && !pdf.exists() && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
        util.closeApplication()
        assertTrue(controller.get().isFinishing)
    }

    private fun download(url: String, wasSuccessful: Boolean) {
        js<PdfJSInterface>("fdsPdfHandler").download(url)
        val event = "applicationOnPdfDownloadFinished\", {detail: {\"wasSuccessful\":$wasSuccessful}"
        // Downloads run on their own thread, so this polls up to 100 times, 50 ms apart. Each sent
        // call goes through page and idles the main looper, so the posted result gets to run.
        assertTrue((1..100).any { Thread.sleep(50); sent(event) })
    }
}
