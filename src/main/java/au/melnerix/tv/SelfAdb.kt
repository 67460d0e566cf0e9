package au.melnerix.tv

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.SSLSocket

/** The app's own ADB client (J24 self-ADB path): talks to this TV's adb daemon to switch the home screen. */
object SelfAdb {
    /** Whether USB/network debugging is on in Developer options. */
    fun debuggingOn(c: Context): Boolean =
        runCatching { Settings.Global.getInt(c.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1 }.getOrDefault(false)

    // adb protocol commands, their four ASCII letters read little-endian.
    private const val A_CNXN = 0x4e584e43
    private const val A_AUTH = 0x48545541
    private const val A_OPEN = 0x4e45504f
    private const val A_OKAY = 0x59414b4f
    private const val A_CLSE = 0x45534c43
    private const val A_WRTE = 0x45545257
    private const val A_STLS = 0x534c5453
    private const val A_VERSION = 0x01000000
    private const val MAX_PAYLOAD = 4096
    private const val AUTH_TOKEN = 1
    private const val AUTH_SIGNATURE = 2
    private const val AUTH_RSAPUBLICKEY = 3

    /** DigestInfo header of a SHA-1 digest: adbd's token is signed as if it were one. */
    private val SHA1_PREFIX = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )

    /** One adb message: command, two arguments and the payload. */
    class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /** An authorised adb connection to this TV. */
    class Connection(private val socket: Socket, input: InputStream, private val output: OutputStream) : Closeable {
        private val input = DataInputStream(input)
        private var nextId = 1

        fun write(command: Int, arg0: Int, arg1: Int, data: ByteArray) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            // The payload's checksum: the sum of its bytes, unsigned.
            header.putInt(data.fold(0) { sum, b -> sum + (b.toInt() and 0xFF) })
            header.putInt(command.inv())
            output.write(header.array())
            output.write(data)
            output.flush()
        }

        fun read(): Message {
            val header = ByteArray(24)
            input.readFully(header)
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = b.int
            val arg0 = b.int
            val arg1 = b.int
            val length = b.int
            val data = ByteArray(length)
            input.readFully(data)
            return Message(command, arg0, arg1, data)
        }

        /** Runs [command] in a shell on the TV and returns what it printed. */
        fun shell(command: String): String {
            val local = nextId++
            write(A_OPEN, local, 0, "shell:$command\u0000".toByteArray())
            val out = ByteArrayOutputStream()
            while (true) {
                val m = read()
                when (m.command) {
                    A_WRTE -> {
                        out.write(m.data)
                        write(A_OKAY, local, m.arg0, ByteArray(0))
                    }
                    A_CLSE -> {
                        write(A_CLSE, local, m.arg0, ByteArray(0))
                        return out.toString("UTF-8")
                    }
                }
            }
        }

        override fun close() = socket.close()
    }

    /** This app's adb key pair (RSA 2048): made once, then kept in the app's files. */
    fun keyPair(c: Context): KeyPair {
        val dir = File(c.filesDir, "adb")
        val public = File(dir, "adbkey.pub.der")
        val private = File(dir, "adbkey.der")
        if (public.isFile && private.isFile) {
            runCatching {
                val factory = KeyFactory.getInstance("RSA")
                return KeyPair(
                    factory.generatePublic(X509EncodedKeySpec(public.readBytes())),
                    factory.generatePrivate(PKCS8EncodedKeySpec(private.readBytes())),
                )
            }
        }
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        dir.mkdirs()
        public.writeBytes(pair.public.encoded)
        private.writeBytes(pair.private.encoded)
        return pair
    }

    /**
     * The RSA public key [x509] (X.509 encoded) as adb's key text: base64 of its android_pubkey
     * form (word count, -1/n mod 2^32, n and R^2 mod n little-endian, exponent), then the name
     * shown on the TV's "Allow USB debugging?" prompt.
     */
    fun keyText(x509: ByteArray): String {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(x509)) as RSAPublicKey
        val n = key.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = r32.subtract(n.mod(r32).modInverse(r32))
        val rr = BigInteger.ONE.shiftLeft(2 * 2048).mod(n)
        val b = ByteBuffer.allocate(4 + 4 + 256 + 256 + 4).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(2048 / 32)
        b.putInt(n0inv.toInt())
        b.put(littleEndian(n, 256))
        b.put(littleEndian(rr, 256))
        b.putInt(key.publicExponent.toInt())
        return Base64.encodeToString(b.array(), Base64.NO_WRAP) + " MELNERIX@tv"
    }

    /** [value] as [size] little-endian bytes. */
    private fun littleEndian(value: BigInteger, size: Int): ByteArray {
        val big = value.toByteArray()
        val out = ByteArray(size)
        for (i in 0 until minOf(size, big.size)) out[i] = big[big.size - 1 - i]
        return out
    }

    /** [token] signed as adbd checks it: PKCS#1 v1.5 over a SHA-1 DigestInfo holding the token. */
    private fun sign(key: PrivateKey, token: ByteArray): ByteArray =
        Signature.getInstance("NONEwithRSA").run {
            initSign(key)
            update(SHA1_PREFIX + token)
            sign()
        }

    /**
     * Connects to this TV's adb daemon (127.0.0.1:5555) and authorises with [pair]: the token is
     * signed first; a daemon that doesn't know the key gets its [keyText], and the TV asks the
     * user to allow it (said through [onStatus]). Throws when the TV refuses.
     */
    fun connect(pair: KeyPair, keyText: (ByteArray) -> String, onStatus: (String) -> Unit): Connection {
        val socket = Socket()
        socket.connect(InetSocketAddress("127.0.0.1", 5555), 3_000)
        socket.soTimeout = 10_000
        return try {
            handshake(Connection(socket, socket.getInputStream(), socket.getOutputStream()), pair, keyText, onStatus, socket)
        } catch (e: Exception) {
            socket.close()
            throw e
        }
    }

    /**
     * Connects to this TV's Wireless-debugging [port] (127.0.0.1) with adb's TLS upgrade: CNXN is
     * answered with STLS, and the TLS identity is [pair] (AdbTls), which pairing made known to the
     * TV, so the daemon answers CNXN without AUTH. Throws when it doesn't.
     */
    fun connectTls(pair: KeyPair, port: Int): Connection {
        val socket = Socket()
        socket.connect(InetSocketAddress("127.0.0.1", port), 3_000)
        socket.soTimeout = 10_000
        try {
            val plain = Connection(socket, socket.getInputStream(), socket.getOutputStream())
            plain.write(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\u0000".toByteArray())
            val offer = plain.read()
            if (offer.command != A_STLS) throw IOException("This TV's Wireless debugging didn't offer TLS")
            plain.write(A_STLS, offer.arg0, 0, ByteArray(0))
            val tls = AdbTls.context(pair).socketFactory.createSocket(socket, "127.0.0.1", port, true) as SSLSocket
            tls.useClientMode = true
            tls.startHandshake()
            val conn = Connection(tls, tls.inputStream, tls.outputStream)
            val m = conn.read()
            if (m.command != A_CNXN) throw IOException("This TV's Wireless debugging doesn't know MELNERIX yet")
            return conn
        } catch (e: Exception) {
            socket.close()
            throw e
        }
    }

    /** CNXN and AUTH on [conn] until the daemon answers CNXN. */
    internal fun handshake(
        conn: Connection, pair: KeyPair, keyText: (ByteArray) -> String, onStatus: (String) -> Unit, socket: Socket,
    ): Connection {
        conn.write(A_CNXN, A_VERSION, MAX_PAYLOAD, "host::\u0000".toByteArray())
        var signed = false
        var offered = false
        while (true) {
            val m = conn.read()
            when {
                m.command == A_CNXN -> return conn
                m.command == A_AUTH && m.arg0 == AUTH_TOKEN && !signed -> {
                    signed = true
                    conn.write(A_AUTH, AUTH_SIGNATURE, 0, sign(pair.private, m.data))
                }
                m.command == A_AUTH && m.arg0 == AUTH_TOKEN && !offered -> {
                    offered = true
                    onStatus("On the TV, allow USB debugging for MELNERIX (tick \"Always allow\")…")
                    // The user has a minute to answer the prompt.
                    socket.soTimeout = 60_000
                    conn.write(A_AUTH, AUTH_RSAPUBLICKEY, 0, (keyText(pair.public.encoded) + "\u0000").toByteArray())
                }
                m.command == A_AUTH -> throw IOException("This TV didn't allow debugging for MELNERIX")
                else -> throw IOException("This TV's debugging answered something unexpected")
            }
        }
    }

    /**
     * Switches the Google TV home screen (and its setup wizard, which otherwise takes HOME) off for
     * the user, so HOME goes to [packageName]. Throws when the TV refuses.
     */
    fun switchHome(conn: Connection, packageName: String) {
        for (pkg in listOf("com.google.android.apps.tv.launcherx", "com.google.android.tungsten.setupwraith")) {
            val out = conn.shell("pm disable-user --user 0 $pkg")
            // A package the TV doesn't have is nothing to switch off.
            if ("disabled" !in out && "Unknown package" !in out) throw IOException(out.trim().ifEmpty { "Couldn't switch off $pkg" })
        }
        conn.shell("cmd package set-home-activity $packageName/au.melnerix.tv.MainActivity")
    }
}

/**
 * Runs [cmds] in turn in one adb shell session on this TV (SelfAdb; needs debugging on) and
 * returns their outputs in order, or null when no shell could be had. Blocks, so it runs off the
 * main thread.
 */
internal fun QuickWifi.runShellBatch(cmds: List<String>): List<String>? = runCatching {
    SelfAdb.connect(SelfAdb.keyPair(activity), SelfAdb::keyText) {}.use { conn -> cmds.map { conn.shell(it) } }
}.getOrNull()
