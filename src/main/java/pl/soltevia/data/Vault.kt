package pl.soltevia.data

import android.content.Context
import android.util.AtomicFile
import androidx.core.util.writeBytes
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with a fresh 12-byte IV prepended to each output. The key is made once per
 * installation and kept in the app's private files (no AndroidKeyStore, so it runs under Robolectric).
 */
class Vault(context: Context) {
    private val random = SecureRandom()
    private val key = AtomicFile(File(context.filesDir, "vault.key")).run {
        // AtomicFile keeps a half-written key from ever being read.
        if (!baseFile.exists()) writeBytes(ByteArray(32).also(random::nextBytes))
        SecretKeySpec(readFully(), "AES")
    }

    fun encrypt(data: ByteArray): ByteArray { val iv = ByteArray(12).also(random::nextBytes); return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data) }
    fun decrypt(data: ByteArray): ByteArray = cipher(Cipher.DECRYPT_MODE, data.copyOf(12)).doFinal(data, 12, data.size - 12)
    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }
}
