package au.melnerix.tv

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom

/** SPAKE2 over Ed25519 with the fixed blinding points M and N. */
class Spake2(myName: ByteArray, theirName: ByteArray, random: SecureRandom) {
    /** Our own name, fed into the transcript first. */
    val myName = myName

    /** The peer's name, fed into the transcript second. */
    val theirName = theirName

    /**
     * process reads these, and they start as zero until set.
     */
    var privateKey: BigInteger = BigInteger.ZERO
    var passwordScalar: BigInteger = BigInteger.ZERO
    var passwordHash = ByteArray(0)

    /** Our SPAKE2 message, fed into the transcript. */
    var myMessage = ByteArray(0)

    companion object {
        val N = Ed25519.decode(
            hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"),
        )!!

        val M = Ed25519.decode(
            hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"),
        )!!

        /** The bytes [s] spells in hex. */
        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        /** Length-prefixed feed: the size as 8 little-endian bytes, then the bytes. */
        private fun MessageDigest.put(part: ByteArray) {
            // The length prefix keeps part boundaries unambiguous, so different splits cannot hash
            // alike.
            update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.size.toLong()).array())
            update(part)
        }
    }

    /**
     * Given the peer's SPAKE2 message, returns the SHA-512 transcript hash over
     * both names, both messages, the shared point and the password hash.
     * Throws on a message that is not a point.
     */
    fun process(theirMessage: ByteArray): ByteArray {
        // Input that does not decode as a point is rejected before any scalar work.
        val y = Ed25519.decode(theirMessage) ?: throw IllegalArgumentException("not a point")
        val mask = Ed25519.multiply(passwordScalar, N)
        // remove the peer's mask by adding its negation (x negated mod P)
        val neg = Ed25519.Point((Ed25519.P - mask.x).mod(Ed25519.P), mask.y)
        // This computes privateKey · (Y − passwordScalar · N).
        val shared = Ed25519.multiply(privateKey, Ed25519.add(y, neg))
        val transcript = MessageDigest.getInstance("SHA-512")
        // Feed order is part of the digest, so reordering these calls changes the result.
        transcript.put(myName)
        transcript.put(theirName)
        transcript.put(myMessage)
        transcript.put(theirMessage)
        transcript.put(Ed25519.encode(shared))
        transcript.put(passwordHash)
        val digest = transcript.digest()
        return digest
    }
}
