/*
 * Keeps a single SHA-256 hash of the app password in secure storage as Base64 text and checks
 * entries by comparing hashes.
 */
package com.telsaren.wireless.auth

import android.util.Base64
import com.telsaren.wireless.database.SecureStorage
import java.security.MessageDigest
import javax.inject.Inject

class PasswordManager @Inject constructor(private val secureStorage: SecureStorage) {

    fun hasPassword() = secureStorage.get("passwordHash") != null

    fun setPassword(password: String) = secureStorage.put("passwordHash", hash(password))

    /**
     * False when no password is stored, since null never equals a hash.
     */
    fun isCorrect(password: String) = secureStorage.get("passwordHash") == hash(password)

    /**
     * Putting null removes the key, so hasPassword turns false.
     */
    fun clear() = secureStorage.put("passwordHash", null)

    private fun hash(password: String) =
            Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()), Base64.NO_WRAP)
}
