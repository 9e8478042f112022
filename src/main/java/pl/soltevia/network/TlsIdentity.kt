package pl.soltevia.network

import android.content.Context
import android.util.AtomicFile
import androidx.core.util.tryWrite
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The server's self-signed certificate, made once and kept as a PKCS12 file in the app's private
 * storage. Clients trust it only by its SHA-256 fingerprint, which the user reads and compares.
 */
class TlsIdentity(context: Context) {
    private val store = KeyStore.getInstance("PKCS12").apply {
        val file = AtomicFile(File(context.filesDir, "tls-identity.p12"))
        if (file.baseFile.exists()) file.openRead().use { load(it, PASSWORD) } else {
            load(null, null)
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=Program Tablica"); val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(name, BigInteger(64, SecureRandom()), Date(now - 86_400_000L), Date(now + 20 * 365 * 86_400_000L), name, pair.public).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            setKeyEntry(ALIAS, pair.private, PASSWORD, arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
            file.tryWrite { store(it, PASSWORD) }
        }
    }

    /** SHA-256 of the DER certificate, upper-case hex pairs joined by colons. */
    val fingerprint: String = fingerprintOf(store.getCertificate(ALIAS))

    fun serverContext(): SSLContext = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }.keyManagers, null, null) }

    companion object {
        private const val ALIAS = "server"
        // The file is private to the app; the keystore password only satisfies the format.
        private val PASSWORD = "tablica".toCharArray()
        private fun fingerprintOf(cert: Certificate) = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }
        private fun plain(value: String) = value.filterNot { it == ':' || it.isWhitespace() }.uppercase()

        /** Trusts only a server certificate whose fingerprint equals [pin] (case, colons and spaces ignored). */
        fun clientContext(pin: String): SSLContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) { throw CertificateException("Certyfikaty klientów nie są obsługiwane.") }
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    if (chain.isEmpty() || plain(fingerprintOf(chain[0])) != plain(pin)) throw CertificateException("Odcisk certyfikatu serwera nie zgadza się z podanym.")
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }), null)
        }
    }
}
