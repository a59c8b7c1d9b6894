/*
 * Wraps the platform fingerprint service: reports whether a scan can run and starts a scan that
 * reports each outcome as a Boolean.
 */
package com.telsaren.wireless.auth

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import javax.inject.Inject

class FingerprintHandler @Inject constructor(context: Context) {

    private val fingerprintManager = context.getSystemService(FingerprintManager::class.java)

    /**
     * False when the service is missing, no sensor is detected, or no print is enrolled.
     */
    val isAvailable get() = fingerprintManager?.run { isHardwareDetected && hasEnrolledFingerprints() } == true

    /**
     * Each call starts a fresh scan. A print that is read but not matched reports false without
     * ending the scan, so the callback can run more than once.
     */
    fun authenticate(onResult: (Boolean) -> Unit) = fingerprintManager.authenticate(null, CancellationSignal(), 0, object : FingerprintManager.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) = onResult(true)

        override fun onAuthenticationFailed() = onResult(false)

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = onResult(false)
    }, null)
}
