package com.telsaren.wireless

import android.content.*
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.*
import android.speech.tts.TextToSpeech
import android.webkit.*
import com.sun.net.httpserver.HttpServer
import com.telsaren.wireless.auth.*
import com.telsaren.wireless.database.SecureStorage
import com.telsaren.wireless.pdf.PdfJSInterface
import com.telsaren.wireless.texttospeech.TextToSpeechJSInterface
import com.telsaren.wireless.webview.*
import com.telsaren.wireless.webview.vue.VueJSInterface
import java.io.File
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

    private val page: FdsWebViewFragment
        get() {
            shadowOf(Looper.getMainLooper()).idle()
            return controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as FdsWebViewFragment
        }
    private val webView get() = shadowOf(page.webView)
    private val cookie get() = CookieManager.getInstance().getCookie(home)
    private val otpAuth get() = js<OtpJSInterface>("fdsOtpAuth")
    private val password get() = js<PasswordJSInterface>("fdsPassword")

    private inline fun <reified T> js(name: String) = webView.getJavascriptInterface(name) as T
    private fun sent(event: String) = webView.lastEvaluatedJavascript.orEmpty().contains(event)
    private fun mount() = js<VueJSInterface>("fdsVue").mounted()

    private fun start() {
        PasswordManager(SecureStorage()).setPassword("1234")
        SecureStorage().put("fdsSessionIdCookie", "fdsSessionId=old")
        controller.setup()
        mount()
    }

    private fun login() {
        otpAuth.loginSucceeded("fdsSessionId=abc", "ann", "s", "k", "5", "d", "u")
        mount()
    }

    @Test
    fun startShowsTheLoginPageWhoseEventsWaitForItsMount() {
        controller.setup()
        assertEquals("file:///android_asset/login/index.html", webView.lastLoadedUrl)
        assertTrue(page.webView.settings.run { javaScriptEnabled && userAgentString.endsWith(" Wireless/1.0") })
        page.sendEvent("a")
        page.sendEvent("b")
        assertNull(webView.lastEvaluatedJavascript)
        mount()
        assertTrue(webView.lastEvaluatedJavascript.matches(Regex(".*\"a\".*;.*\"b\".*")))
        otpAuth.loginFailed("bad password")
        assertTrue(page is LoginWebViewFragment)
    }

    @Test
    fun passwordResumesTheSessionAndALoginAfterLogoutSetsANewOne() {
        start()
        password.enterPassword("wrong")
        assertTrue(page is LoginWebViewFragment && sent("applicationOnEnterPassword"))
        password.enterPassword("1234")
        mount()
        assertEquals(home to "fdsSessionId=old", webView.lastLoadedUrl to cookie)
        assertFalse(sent("applicationOnLoginFinished"))

        val mainWebView = webView
        otpAuth.logout()
        assertTrue(page is LoginWebViewFragment && mainWebView.wasClearCacheCalled() && cookie == null && !password.hasPassword())
        login()
        assertTrue(sent("applicationOnSetPassword"))
        password.setPassword("4321")
        mount()
        assertEquals(home to "fdsSessionId=abc", webView.lastLoadedUrl to cookie)
        assertTrue(sent("\"applicationOnLoginFinished\", {detail: {\"wasSuccessful\":true}}"))
        val userAccess = js<UserAccessJSInterface>("fdsUserAccess")
        userAccess.set("token", "t")
        assertEquals("ann t", userAccess.get("username") + " " + SecureStorage().get("token"))
        assertEquals("287082", otpAuth.generateOtp("3132333435363738393031323334353637383930", "1"))
    }

    @Test
    fun recognisedFingerResumesTheSessionAndResetForgetsThePassword() {
        start()
        val fingerprint = js<FingerprintJSInterface>("fdsFingerprint")
        assertFalse(fingerprint.isAvailable())
        val sensor = Shadow.extract<ShadowFingerprintManager>(controller.get().getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        assertTrue(fingerprint.isAvailable())
        fingerprint.authenticate()
        sensor.authenticationFails()
        assertTrue(sent("applicationOnEnterPassword"))
        password.resetPassword()
        assertTrue(sent("applicationOnReset") && !password.hasPassword())
        fingerprint.authenticate()
        sensor.authenticationSucceeds()
        assertTrue(sent("applicationOnSetPassword"))
    }

    @Test
    fun mainPageTakesIntentsAndPdfsThatLogoutDeletes() {
        start()
        login()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$home/offers/7")))
        assertTrue(sent("\"applicationOnDeepLinked\", {detail: {\"uri\":\"https:\\/\\/mobile.apps.example\\/offers\\/7\"}}"))
        controller.newIntent(Intent().putExtra("offer", "7"))
        assertTrue(sent("\"applicationOnNotification\", {detail: {\"offer\":\"7\"}}"))

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(exchange.requestHeaders.getFirst("Cookie").toByteArray()) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/a.pdf"
        CookieManager.getInstance().setCookie(url, "fdsSessionId=abc")
        val pdfs = { File(System.getProperty("java.io.tmpdir")).listFiles { file -> file.name.endsWith(".pdf") }!!.toSet() }
        val before = pdfs()
        download(url, true)
        val pdf = (pdfs() - before).single()
        assertEquals("fdsSessionId=abc", pdf.readText())
        server.stop(0)
        download(url, false)
        otpAuth.logout()
        assertTrue(page is LoginWebViewFragment && !pdf.exists())
    }

    private fun download(url: String, wasSuccessful: Boolean) {
        js<PdfJSInterface>("fdsPdfHandler").download(url)
        val event = "\"applicationOnPdfDownloadFinished\", {detail: {\"wasSuccessful\":$wasSuccessful}}"
        assertTrue((1..100).any { Thread.sleep(50); sent(event) })
    }

    @Test
    fun speechReportsItsStates() {
        val engine = ComponentName("tts", "tts.Engine")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
            addServiceIfNotPresent(engine)
            addIntentFilterForService(engine, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        start()
        otpAuth.loginSucceeded("fdsSessionId=abc", "ann", "s", "k", "5", "d", "u")
        js<TextToSpeechJSInterface>("fdsTextToSpeech").speak("Hello")
        mount()
        assertTrue(webView.lastEvaluatedJavascript.matches(Regex(".*\\{\"state\":1}.*\\{\"state\":0}.*")))
    }
}
