/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 into a 256-bit key. Both hash and verify call derive,
 * so verify reuses the stored salt and round count, and it turns any malformed input into false.
 */
package pl.soltevia.domain

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Hasła zapisywane jako PBKDF2 z losową solą, w formacie "iteracje:sól:skrót". */
object Passwords {
    private const val ITERATIONS = 210_000

    fun hash(password: String): String {
        // Lengths outside 10–256 throw IllegalArgumentException rather than returning a hash.
        require(password.length in 10..256) { "Hasło musi mieć 10–256 znaków." }
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
        return "$ITERATIONS:${Base64.getEncoder().encodeToString(salt)}:" +
            Base64.getEncoder().encodeToString(derive(password, salt, ITERATIONS))
    }

    fun verify(password: String, encoded: String): Boolean = runCatching {
        // This returns false from verify itself and skips derivation.
        if (password.length > 256) return false
        val parts = encoded.split(':')
        val rounds = parts[0].toInt()
        // Out-of-range counts, missing parts or bad Base64 all throw, and getOrDefault then yields
        // false.
        require(rounds in 100_000..1_000_000)
        val salt = Base64.getDecoder().decode(parts[1])
        // Digests of different lengths compare as unequal.
        MessageDigest.isEqual(
            derive(password, salt, rounds),
            Base64.getDecoder().decode(parts[2]),
        )
    }.getOrDefault(false)

    private fun derive(password: String, salt: ByteArray, rounds: Int): ByteArray {
        // kopię hasła w specyfikacji klucza czyścimy po wyliczeniu
        val key = PBEKeySpec(password.toCharArray(), salt, rounds, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(key).encoded
        } finally {
            key.clearPassword()
        }
    }
}
