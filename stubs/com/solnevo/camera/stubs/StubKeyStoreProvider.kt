/*
 * Stand-in for the phone's Android Keystore, which Robolectric does not have: a JCA provider
 * registered under the name "AndroidKeyStore" (Host.boot registers it) that keeps keys in memory
 * for as long as it is installed. DeviceStore and KeystoreSigner run through it unchanged: an AES
 * key and an EC P-256 key pair made from their KeyGenParameterSpec, their entries, a certificate
 * that carries the public key, and delete. It keeps no key in hardware and enforces no key use.
 */
package com.solnevo.camera.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StubKeyStoreProvider : Provider(NAME, "1.0", "stand-in for the Android Keystore") {

    private val held = ConcurrentHashMap<String, KeyStore.Entry>()

    init {
        putService(service("KeyStore", NAME) { Store() })
        putService(service("KeyGenerator", "AES") { AesGenerator() })
        putService(service("KeyPairGenerator", "EC") { EcGenerator() })
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        object : Service(this, type, algorithm, javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        }

    /** The certificate the Keystore makes for a key pair; here it only carries the public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("stand-in") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * verify always throws in this stub, whereas the Android Keystore gives a self-signed
         * X.509 certificate that can be verified.
         */
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("stand-in certificate")
        override fun verify(key: PublicKey, sigProvider: String) = verify(key)
        override fun toString(): String = "stand-in certificate for a ${key.algorithm} key"
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = held[alias]
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            held.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = held[alias]) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (held[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.first()
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            held.keys.firstOrNull { engineGetCertificate(it) == cert }
        /**
         * No creation date is kept, so this stub returns null, unlike the Android Keystore, which
         * returns the date the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key or a certificate always throws in this stub; the Android Keystore
         * accepts imported keys and trusted certificates.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made inside the Keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made inside the Keystore")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made inside the Keystore")
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val bits = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            held[spec.keystoreAlias] = KeyStore.SecretKeyEntry(key)
            return key
        }
    }

    private inner class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialised")
            // The key pair itself comes from the first software provider that makes EC keys.
            val maker = Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME }
            val pair = KeyPairGenerator.getInstance("EC", maker).run {
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            // The private key stored here is an ordinary software key whose encoded bytes can be
            // read, unlike an Android Keystore private key, which gives no encoded form.
            held[spec.keystoreAlias] =
                KeyStore.PrivateKeyEntry(pair.private, arrayOf<Certificate>(PublicKeyCertificate(pair.public)))
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}
