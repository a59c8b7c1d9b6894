/*
 * Hosts one full-screen fragment at a time and switches between the login and main web pages as
 * the login state changes. The login view model's LiveData drives these switches. The pages'
 * JavaScript bridge reports password, fingerprint and close actions through the listener methods
 * here, and those calls can arrive off the main thread. For that reason, fragment swaps and calls
 * into the login page are posted to the UI thread.
 */
package com.telsaren.wireless

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.telsaren.wireless.auth.FingerprintJSInterface
import com.telsaren.wireless.auth.LoginViewModel
import com.telsaren.wireless.auth.PasswordJSInterface
import com.telsaren.wireless.auth.PasswordManager
import com.telsaren.wireless.utils.UtilJSInterface
import com.telsaren.wireless.webview.LoginWebViewFragment
import com.telsaren.wireless.webview.MainWebViewFragment
import javax.inject.Inject
import org.json.JSONObject

class MainActivity : FragmentActivity(), UtilJSInterface.UtilJSListener, PasswordJSInterface.PasswordJSListener, FingerprintJSInterface.FingerprintJSListener {

    @Inject
    lateinit var loginViewModel: LoginViewModel

    @Inject
    lateinit var passwordManager: PasswordManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FdsApplication.appComponent.inject(this)

        // This runs only on a fresh start; after recreation, the restored fragment stays in place.
        if (savedInstanceState == null) show(LoginWebViewFragment())

        // If true and a password is stored, the main page opens. If true and no password is
        // stored, the login page asks for a new password. If false, the login page comes back
        // unless it is already shown.
        loginViewModel.userLoggedIn.observe(this) { userLoggedIn ->
            when {
                userLoggedIn && passwordManager.hasPassword() -> show(MainWebViewFragment())
                userLoggedIn -> shown<LoginWebViewFragment>()?.openSetPasswordPage()
                shown<LoginWebViewFragment>() == null -> show(LoginWebViewFragment())
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Deep links and notifications are ignored unless the main page is the fragment currently
        // shown.
        val mainPage = shown<MainWebViewFragment>() ?: return
        // A data URI is treated as a deep link. The extras path runs when that side yields null,
        // as with an intent that has no data; extras {offer=7} become {"offer":"7"}.
        intent.data?.let(mainPage::executeDeepLink) ?: intent.extras?.let { mainPage.handleNotification(JSONObject(it.keySet().associateWith(it::get))) }
    }

    override fun onPasswordSet() = show(MainWebViewFragment())

    override fun onPasswordEntered(isCorrect: Boolean) = unlock(isCorrect)

    override fun onFingerprintAuthenticated(isAuthenticated: Boolean) = unlock(isAuthenticated)

    override fun onPasswordReset() {
        passwordManager.clear()
        // The password is cleared before the login page resets, so the reset page finds no stored
        // password.
        runOnUiThread { shown<LoginWebViewFragment>()?.reset() }
    }

    override fun onCloseApplication() = finish()

    private fun unlock(isUnlocked: Boolean) {
        if (isUnlocked) loginViewModel.resumeSession() else runOnUiThread { shown<LoginWebViewFragment>()?.openEnterPasswordPage() }
    }

    /**
     * Returns null when the fragment shown is of another type or there is none.
     */
    private inline fun <reified T : Fragment> shown() = supportFragmentManager.findFragmentById(android.R.id.content) as? T

    private fun show(fragment: Fragment) = runOnUiThread {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }
}
