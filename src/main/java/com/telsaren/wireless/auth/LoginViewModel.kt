/*
 * Singleton login state shared by the activity and the fragments. A successful login saves the
 * session and OTP values in secure storage and posts true. Resuming after a password or
 * fingerprint posts true, and a failure or logout posts false.
 */
package com.telsaren.wireless.auth

import androidx.lifecycle.MutableLiveData
import com.telsaren.wireless.database.SecureStorage
import java.math.BigInteger
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LoginViewModel @Inject constructor(private val secureStorage: SecureStorage) {

    val userLoggedIn = MutableLiveData<Boolean>()

    /**
     * Empty string when no session cookie has been stored.
     */
    val fdsSessionId get() = secureStorage.get("fdsSessionIdCookie").orEmpty()

    var isNewLoginSession = false
        private set

    fun onLoginSuccess(fdsSessionIdCookie: String, username: String, serial: String, key: String, counter: BigInteger,
            deviceId: String, dotNetUserId: String, isNewLoginSession: Boolean) {
        // The counter is stored as a decimal string, since the storage holds only strings.
        mapOf("fdsSessionIdCookie" to fdsSessionIdCookie, "username" to username, "serial" to serial, "key" to key,
                "counter" to counter.toString(), "deviceId" to deviceId, "dotNetUserId" to dotNetUserId).forEach(secureStorage::put)
        this.isNewLoginSession = isNewLoginSession
        // postValue lets bridge threads call this method; the observer runs later on the main
        // thread.
        userLoggedIn.postValue(true)
    }

    fun resumeSession() {
        isNewLoginSession = false
        userLoggedIn.postValue(true)
    }

    fun onLoginFailed() = userLoggedIn.postValue(false)

    fun logout() {
        // Clears every stored key, the password hash included, so the next login asks for a new
        // password.
        secureStorage.clear()
        userLoggedIn.postValue(false)
    }
}
