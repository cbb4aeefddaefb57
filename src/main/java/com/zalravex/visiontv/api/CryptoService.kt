/*
 * Decrypts and encrypts stream URLs with AES in CBC mode with PKCS5 padding, using a 32-byte key
 * from the SHA-256 of SECRET_KEY and a 16-byte IV from the MD5 of SECRET_IV. Both methods rebuild
 * the key and IV on each call and share no state, so encrypt output decrypts back with decrypt.
 */
package com.zalravex.visiontv.api

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoService {
    private const val SECRET_KEY = "YOUR_SECRET_KEY"
    private const val SECRET_IV = "YOUR_SECRET_IV"

    /**
     * Null or blank input gives an empty string. A value starting with an http, https, rtmp or
     * rtsp scheme comes back trimmed, and any other text is treated as Base64 ciphertext.
     */
    fun decrypt(encryptedBase64: String?): String {
        if (encryptedBase64.isNullOrBlank()) return ""
        val raw = encryptedBase64.trim()

        // If it's already a plain URL (not base64), return it directly
        if (raw.startsWith("http://", true) || raw.startsWith("https://", true) ||
            raw.startsWith("rtmp://", true) || raw.startsWith("rtsp://", true)
        ) return raw

        return try {
            val decoded = Base64.decode(raw, Base64.DEFAULT)
            
            val digest = MessageDigest.getInstance("SHA-256")
            val keyBytes = digest.digest(SECRET_KEY.toByteArray(Charsets.UTF_8))
            
            val md5 = MessageDigest.getInstance("MD5")
            val ivBytes = md5.digest(SECRET_IV.toByteArray(Charsets.UTF_8))

            val secretKey = SecretKeySpec(keyBytes, "AES")
            val iv = IvParameterSpec(ivBytes)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv)
            
            val decrypted = cipher.doFinal(decoded)
            val result = String(decrypted, Charsets.UTF_8).trim()
            // If the ciphertext decrypts to only whitespace, the trimmed input is returned instead
            // of an empty string.
            result.ifEmpty { raw }
        } catch (e: Exception) {
            // What comes back here is the trimmed input, not the exact argument.
            raw // Return original if decryption fails (fail-open)
        }
    }

    fun encrypt(plainText: String?): String {
        if (plainText.isNullOrBlank()) return ""
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val keyBytes = digest.digest(SECRET_KEY.toByteArray(Charsets.UTF_8))
            
            val md5 = MessageDigest.getInstance("MD5")
            val ivBytes = md5.digest(SECRET_IV.toByteArray(Charsets.UTF_8))

            val secretKey = SecretKeySpec(keyBytes, "AES")
            val iv = IvParameterSpec(ivBytes)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv)
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            // NO_WRAP keeps the Base64 output on one line, and decrypt's Base64.DEFAULT decoding
            // accepts it.
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        } catch (e: Exception) {
            // Any cipher failure returns the plain text as it was passed in.
            plainText
        }
    }
}
