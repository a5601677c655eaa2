/*
 * Stand-in for the device's Android Keystore, which needs a device's secure hardware. A JCA provider
 * named "AndroidKeyStore": EC key pairs (P-256) with a self-signed certificate (given an
 * attestation challenge, a chain from a stand-in attestation key instead) and AES keys, generated
 * from a KeyGenParameterSpec and kept under their alias for the life of the process. A StrongBox
 * request is refused as on a device without StrongBox. The host installs it before app code runs.
 */
package app.rial.standin.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    private sealed class Entry {
        class Pair(val key: PrivateKey, val chain: Array<Certificate>) : Entry() {
            val certificate get() = chain[0]
        }
        class Secret(val key: SecretKey) : Entry()
    }

    class Store : KeyStoreSpi() {
        /**
         * Keys live only in the static map for this process, so loading and storing do nothing and
         * every key is gone after a restart, unlike the device Keystore, which keeps keys across
         * restarts.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Gives the time of the call, not the time the key was made, unlike the device Keystore,
         * which keeps the creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date() }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is Entry.Pair -> e.key
            is Entry.Secret -> e.key
            null -> null
        }

        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? Entry.Pair)?.certificate

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias] as? Entry.Pair)?.chain

        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (it.value as? Entry.Pair)?.certificate == cert }?.key

        /**
         * Importing keys is refused here, while the device Keystore can import keys through
         * setEntry.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the key generators")

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the key generators")

        /**
         * Trusted certificate entries are refused here, while the device Keystore can keep them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not kept")
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("a KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            refuseStrongBox(spec)
            // Always P-256, whatever key size or curve the spec asks for, and the spec's purposes
            // and authorizations are not enforced on the key.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val subject = X500Name("CN=${spec.keystoreAlias}")
            // With an attestation challenge the device's attestation key certifies the key, with
            // the challenge in the key description extension; else the certificate is self-signed.
            val challenge = spec.attestationChallenge
            val chain: Array<Certificate> = if (challenge == null) arrayOf(certify(subject, pair, subject, pair.private)) else arrayOf(
                certify(subject, pair, ATTESTATION_NAME, attestationRoot.first.private) {
                    addExtension(KEY_DESCRIPTION, false, DEROctetString(challenge))
                },
                attestationRoot.second,
            )
            entries[spec.keystoreAlias] = Entry.Pair(pair.private, chain)
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalArgumentException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("a KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is required")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            refuseStrongBox(spec)
            val size = if (spec.keySize > 0) spec.keySize else 256
            // A plain SecretKeySpec, so the key bytes can be read through getEncoded, unlike
            // Android Keystore keys, whose getEncoded gives null.
            val key = SecretKeySpec(ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[spec.keystoreAlias] = Entry.Secret(key)
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val TEN_YEARS = 10L * 365 * 24 * 3600 * 1000
        private val entries = ConcurrentHashMap<String, Entry>()
        private val ATTESTATION_NAME = X500Name("CN=Device attestation stand-in")
        private val KEY_DESCRIPTION = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

        /** The device's attestation key and its self-signed certificate, made once a run. */
        private val attestationRoot: kotlin.Pair<KeyPair, X509Certificate> by lazy {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            pair to certify(ATTESTATION_NAME, pair, ATTESTATION_NAME, pair.private)
        }

        private fun certify(
            subject: X500Name, pair: KeyPair, issuer: X500Name, issuerKey: PrivateKey,
            extend: JcaX509v3CertificateBuilder.() -> Unit = {},
        ): X509Certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                issuer, BigInteger.valueOf(System.nanoTime()), Date(), Date(System.currentTimeMillis() + TEN_YEARS),
                subject, pair.public
            ).apply(extend).build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey))
        )

        private fun refuseStrongBox(spec: KeyGenParameterSpec) {
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
        }
    }
}
