/*
 * Builds an SSLContext whose key manager presents a self-signed certificate made for the given key
 * pair. context() assembles the to-be-signed part from DER pieces made by seq() and der(), signs
 * it with the private key, and parses the bytes back through CertificateFactory. It then stores
 * the key and certificate in an in-memory KeyStore, which feeds the KeyManagerFactory.
 */
package au.melnerix.tv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * The TLS context used with the TV: its identity is a self-signed certificate for the
 * given key pair, assembled by hand in DER.
 */
object AdbTls {

    fun context(pair: KeyPair): SSLContext {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // An empty in-memory store must be loaded with nulls before setKeyEntry can be called.
        keyStore.load(null, null)
        val key = pair.private
        // The same name serves as issuer and subject, so the certificate names itself.
        val name = seq(der(49, seq(der(6, byteArrayOf()), der(12, "example".toByteArray()))))
        val tbsCertificate = seq(
            // version, serial, signature, issuer, validity, subject, public key info
            der(0xA0, der(2, byteArrayOf())), // [0] version
            der(2, BigInteger.valueOf(System.currentTimeMillis() / 1000).toByteArray()), // serial
            SHA256_RSA,
            name,
            seq(der(23, "".toByteArray()), der(23, "".toByteArray())), // validity
            name,
            pair.public.encoded,
        )
        val signer = Signature.getInstance("")
        signer.initSign(pair.private)
        signer.update(tbsCertificate)
        // The leading zero byte in the BIT STRING counts its unused bits.
        val certificate = seq(tbsCertificate, SHA256_RSA, der(3, byteArrayOf(0) + signer.sign()))
        val leaf = CertificateFactory.getInstance("").generateCertificate(ByteArrayInputStream(certificate)) as X509Certificate
        keyStore.setKeyEntry("", key, CharArray(0), arrayOf(leaf))

        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            // This password must match the empty one given to setKeyEntry, or the key can't be
            // recovered.
            init(keyStore, CharArray(0))
        }
        return SSLContext.getInstance("").apply {
            // Any certificate the TV presents is accepted.
            init(keyManagers.keyManagers, arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }), null)
        }
    }

    // AlgorithmIdentifier for the certificate signature
    @JvmField
    val SHA256_RSA = seq(der(6, byteArrayOf()), byteArrayOf())

    /**
     * Concatenates the already-encoded parts and wraps them as a SEQUENCE (tag 48).
     */
    fun seq(vararg parts: ByteArray): ByteArray = der(48, parts.fold(ByteArray(0)) { acc, part -> acc + part })

    fun der(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        // Short form below 128 bytes, else 0x81 with one length byte, or 0x82 with two; 300 bytes
        // gives 82 01 2C.
        when {
            content.size < 0x80 -> out.write(content.size)
            content.size < 0x100 -> { out.write(0x81); out.write(content.size) }
            else -> { out.write(0x82); out.write(content.size shr 8); out.write(content.size and 0xFF) }
        }
        out.write(content)
        return out.toByteArray()
    }
}
