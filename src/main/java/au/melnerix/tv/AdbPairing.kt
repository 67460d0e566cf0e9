package au.melnerix.tv

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AdbPairing {

    @JvmField
    val CLIENT_NAME = "".toByteArray()

    @JvmField
    val SERVER_NAME = "".toByteArray()

    class PairingException(message: String) : Exception(message)

    /**
     * Runs the pairing exchange over [input]/[output]: [code] followed by [salt] is the
     * SPAKE2 password, and [peerInfo] (8192 bytes) is sent encrypted under the agreed key.
     *
     * Throws [PairingException] when the code is wrong or the TV's answers don't fit.
     */
    fun run(input: InputStream, output: OutputStream, salt: ByteArray, code: String, peerInfo: ByteArray) {
        val random = SecureRandom()
        require(peerInfo.size == 8192)
        val issin = DataInputStream(input)
        val spake = Spake2(CLIENT_NAME, SERVER_NAME, random)
        // The password is the code followed by the salt; its SHA-512 digest, read as a
        // little-endian integer, gives the scalar that blinds the SPAKE2 message.
        val pwd = code.toByteArray() + salt
        spake.privateKey = Ed25519.leInt(ByteArray(64).also { random.nextBytes(it) })
            .mod(Ed25519.L) shl 3
        val hash = MessageDigest.getInstance("SHA-512").digest(pwd)
        spake.passwordHash = hash
        // Same value mod L, made a multiple of 8.
        var pwScalar = Ed25519.leInt(hash).mod(Ed25519.L)
        if (pwScalar.testBit(0)) pwScalar = pwScalar.add(Ed25519.L)
        if (pwScalar.testBit(1)) pwScalar = pwScalar.add(Ed25519.L.shiftLeft(1))
        if (pwScalar.testBit(2)) pwScalar = pwScalar.add(Ed25519.L.shiftLeft(2))
        spake.passwordScalar = pwScalar

        val myMsg = Ed25519.add(
            Ed25519.multiply(spake.privateKey, Ed25519.BASE),
            Ed25519.multiply(spake.passwordScalar, Spake2.M),
        )
        spake.myMessage = Ed25519.encode(myMsg)
        write(output, 0, spake.myMessage)

        val sharedSecret = try {
            spake.process(read(0, issin))
        } catch (e: IllegalArgumentException) {
            throw PairingException("The TV's pairing answer made no sense.")
        }

        // HKDF-SHA256 with an all-zero salt turns the shared secret into the AES-128 key.
        val info = "adb pairing_auth aes-128-gcm key".toByteArray()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val pseudoRandomKey = mac.doFinal(sharedSecret)
        mac.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
        mac.update(info)
        mac.update(1.toByte())
        val key = mac.doFinal().copyOf(16)

        write(output, 1, aes(true, key, peerInfo))
        val theirs = try {
            aes(false, key, read(1, issin))
        } catch (e: GeneralSecurityException) {
            // The code was wrong: the two sides derived different keys.
            throw PairingException("That pairing code wasn't accepted.")
        } catch (e: EOFException) {
            throw PairingException("That pairing code wasn't accepted.")
        }
        if (theirs.size != 8192) throw PairingException("The TV's pairing answer was the wrong size.")
    }

    fun peerInfo(payload: ByteArray): ByteArray {
        require(payload.size < 8192)
        return ByteArray(8192).also {
            it[0] = 0
            payload.copyInto(it, 1)
        }
    }

    // AES-128-GCM with an all-zero 12-byte nonce and a 128-bit tag.
    fun aes(encrypt: Boolean, key: ByteArray, input: ByteArray): ByteArray {
        val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(0).array()
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            doFinal(input)
        }
    }

    // Packet header: version (1), type, big-endian payload length.
    fun read(expected: Int, input: DataInputStream): ByteArray {
        val header = ByteArray(6)
        input.readFully(header)
        val length = ByteBuffer.wrap(header, 2, 4).getInt()
        if (header[0].toInt() != 1 || header[1].toInt() != expected ||
            length <= 0 || length > 16384
        ) throw PairingException("The TV answered with something that isn't pairing.")

        val payload = ByteArray(length)
        input.readFully(payload)
        return payload
    }

    fun write(output: OutputStream, type: Int, payload: ByteArray) {
        output.write(ByteBuffer.allocate(6).put(1.toByte()).put(type.toByte()).putInt(payload.size).array())
        output.write(payload)
        output.flush()
    }
}
