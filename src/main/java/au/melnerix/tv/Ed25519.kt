package au.melnerix.tv

import java.math.BigInteger

/** The Ed25519 curve's group (affine Edwards points) as SPAKE2 (Spake2, AdbPairing) uses it. */
object Ed25519 {
    /** The field prime 2^255 - 19. */
    val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))

    /** The prime order of the base point's group. */
    val L: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))

    /** The curve's d = -121665/121666 mod P. */
    private val D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)

    /** A square root of -1 mod P. */
    private val I = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    class Point(val x: BigInteger, val y: BigInteger)

    val BASE = Point(
        BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202"),
        BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960"),
    )

    /** [bytes] as an unsigned little-endian number. */
    fun leInt(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

    fun add(a: Point, b: Point): Point {
        val t = D.multiply(a.x).multiply(b.x).multiply(a.y).multiply(b.y).mod(P)
        val x = a.x.multiply(b.y).add(b.x.multiply(a.y)).multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P)
        val y = a.y.multiply(b.y).add(a.x.multiply(b.x)).multiply(BigInteger.ONE.subtract(t).mod(P).modInverse(P)).mod(P)
        return Point(x, y)
    }

    /** [k] times [p], by doubling and adding. */
    fun multiply(k: BigInteger, p: Point): Point {
        var result = Point(BigInteger.ZERO, BigInteger.ONE)
        var addend = p
        for (i in 0 until k.bitLength()) {
            if (k.testBit(i)) result = add(result, addend)
            addend = add(addend, addend)
        }
        return result
    }

    /** 32 bytes: y little-endian, the top bit holding x's low bit. */
    fun encode(p: Point): ByteArray {
        val out = ByteArray(32)
        val big = p.y.toByteArray()
        for (i in 0 until minOf(32, big.size)) out[i] = big[big.size - 1 - i]
        if (p.x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** The point [bytes] encode, or null when they encode none. */
    fun decode(bytes: ByteArray): Point? {
        if (bytes.size != 32) return null
        val sign = bytes[31].toInt() and 0x80 != 0
        val y = leInt(bytes.copyOf().also { it[31] = (it[31].toInt() and 0x7F).toByte() })
        if (y >= P) return null
        val y2 = y.multiply(y).mod(P)
        val xx = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P)
        var x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
        if (x.multiply(x).mod(P) != xx) x = x.multiply(I).mod(P)
        if (x.multiply(x).mod(P) != xx) return null
        if (x.signum() == 0 && sign) return null
        if (x.testBit(0) != sign) x = P.subtract(x)
        return Point(x, y)
    }
}
