package au.melnerix.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Stand-in for the TV's adb daemon (a device's part, GUIDE "Stand-ins"): a plain TCP server on 127.0.0.1 at the port
 * the setting {@code stub.adb.port} names (adbd's 5555 by default) that speaks the adb messages the app sends
 * (SelfAdb: CNXN, AUTH with token, signature and public key, OPEN of a shell, WRTE, OKAY, CLSE) and answers the shell
 * commands from the device's own state: its packages (name to enabled), which {@code pm disable-user} / {@code pm enable}
 * change (told to [onChange], which the host applies to the package manager), and the home activity set by
 * {@code cmd package set-home-activity}; and its Wi-Fi ({@code cmd wifi ...}, from data/wifi.tsv, then kept in memory). A key the daemon doesn't know is shown on the "Allow USB debugging?" prompt,
 * which the TV's user allows (with "Always allow": it is kept); Wireless debugging's TLS (STLS) is not offered.
 */
public final class AdbDaemon implements Closeable {
    private static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f, A_OKAY = 0x59414b4f,
            A_CLSE = 0x45534c43, A_WRTE = 0x45545257, A_VERSION = 0x01000000, MAX_PAYLOAD = 4096;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    /** DigestInfo header of a SHA-1 digest: adbd checks the signed token as one. */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    /** The name of the running daemon's thread: a later host (test, Robolectric sandbox) closes it and starts its own. */
    private static final String RUNNING = "au.melnerix.stub.adbd";

    public final Map<String, Boolean> packages;
    public final Set<PublicKey> allowedKeys = ConcurrentHashMap.newKeySet();
    public volatile String homeActivity;
    private final BiConsumer<String, Boolean> onChange;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    private final List<String[]> inRange = Data.table(new File(new File(System.getProperty("stub.dir", "stubs")), "data/wifi.tsv"));
    private final Map<Integer, String> saved = new LinkedHashMap<>();
    private int nextNetworkId;
    private boolean wifiOn = true;
    private String connected;

    private AdbDaemon(Map<String, Boolean> packages, BiConsumer<String, Boolean> onChange) throws IOException {
        this.packages = new ConcurrentHashMap<>(packages);
        this.onChange = onChange;
        for (String[] ap : inRange) {
            if (ap[6].equals("yes") && !saved.containsValue(ap[0])) saved.put(nextNetworkId++, ap[0]);
            if (ap[7].equals("yes")) connected = ap[0];
        }
        server = new ServerSocket(Integer.getInteger("stub.adb.port", 5555), 8, InetAddress.getLoopbackAddress());
        Thread t = new Acceptor();
        t.setDaemon(true);
        t.start();
    }

    /** The listening thread, closable by its name from any Robolectric sandbox (its class loader differs per sandbox). */
    private final class Acceptor extends Thread implements Closeable {
        Acceptor() {
            super(RUNNING);
        }

        @Override
        public void run() {
            accept();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** Starts the daemon for a device with [packages] (name to enabled), closing one started before in this JVM. */
    public static AdbDaemon start(Map<String, Boolean> packages, BiConsumer<String, Boolean> onChange) throws IOException {
        synchronized (System.getProperties()) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals(RUNNING) && t instanceof Closeable) {
                    ((Closeable) t).close();
                    // the port is free once its accept has returned
                    try {
                        t.join(5_000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return new AdbDaemon(packages, onChange);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "stub-adbd-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] token = null;
            boolean authorised = false;
            int nextId = 1;
            while (true) {
                int[] h = new int[6];
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < 6; i++) h[i] = b.getInt();
                byte[] data = new byte[h[3]];
                in.readFully(data);
                if (h[0] == A_CNXN || (h[0] == A_AUTH && !authorised)) {
                    if (h[0] == A_AUTH && h[1] == AUTH_SIGNATURE) authorised = token != null && signedByAllowed(token, data);
                    if (h[0] == A_AUTH && h[1] == AUTH_RSAPUBLICKEY) {
                        // The "Allow USB debugging?" prompt: the TV's user allows it, always.
                        allowedKeys.add(publicKey(new String(data, StandardCharsets.UTF_8).trim()));
                        authorised = true;
                    }
                    if (authorised) {
                        write(out, A_CNXN, A_VERSION, MAX_PAYLOAD, "device::ro.product.name=stand-in;\0".getBytes(StandardCharsets.UTF_8));
                    } else {
                        token = new byte[20];
                        random.nextBytes(token);
                        write(out, A_AUTH, AUTH_TOKEN, 0, token);
                    }
                } else if (h[0] == A_OPEN && authorised) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = nextId++;
                    write(out, A_OKAY, local, h[1], new byte[0]);
                    String answer = service.startsWith("shell:") ? shell(service.substring(6)) : "";
                    if (!answer.isEmpty()) write(out, A_WRTE, local, h[1], answer.getBytes(StandardCharsets.UTF_8));
                    write(out, A_CLSE, local, h[1], new byte[0]);
                }
                // OKAY and CLSE from the app need no answer.
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte x : data) sum += x & 0xFF;
        h.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
        out.write(h.array());
        out.write(data);
        out.flush();
    }

    private boolean signedByAllowed(byte[] token, byte[] signature) {
        byte[] signed = new byte[SHA1_PREFIX.length + token.length];
        System.arraycopy(SHA1_PREFIX, 0, signed, 0, SHA1_PREFIX.length);
        System.arraycopy(token, 0, signed, SHA1_PREFIX.length, token.length);
        for (PublicKey key : allowedKeys) {
            try {
                Signature v = Signature.getInstance("NONEwithRSA");
                v.initVerify(key);
                v.update(signed);
                if (v.verify(signature)) return true;
            } catch (Exception e) {
                // not this key
            }
        }
        return false;
    }

    /** adb's key text (base64 of the android_pubkey form: words, n0inv, n and R^2 little-endian, exponent; then a name). */
    private static PublicKey publicKey(String text) throws IOException {
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.split(" ")[0])).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            b.getInt();
            byte[] n = new byte[words * 4];
            b.get(n);
            b.position(b.position() + words * 4);
            int e = b.getInt();
            byte[] big = new byte[n.length + 1];
            for (int i = 0; i < n.length; i++) big[big.length - 1 - i] = n[i];
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(big), BigInteger.valueOf(e)));
        } catch (Exception e) {
            throw new IOException("bad adb key", e);
        }
    }

    /** What the device's shell prints for [command]. */
    String shell(String command) {
        List<String> w = words(command);
        String pkg = w.isEmpty() ? "" : w.get(w.size() - 1);
        if (w.size() >= 2 && w.get(0).equals("pm") && (w.get(1).equals("disable-user") || w.get(1).equals("enable"))) {
            boolean on = w.get(1).equals("enable");
            if (!packages.containsKey(pkg)) {
                return "Exception occurred while executing '" + w.get(1) + "':\njava.lang.IllegalArgumentException: Unknown package: " + pkg + "\n";
            }
            packages.put(pkg, on);
            onChange.accept(pkg, on);
            return "Package " + pkg + " new state: " + (on ? "enabled" : "disabled-user") + "\n";
        }
        if (w.size() == 4 && w.get(0).equals("cmd") && w.get(1).equals("package") && w.get(2).equals("set-home-activity")) {
            homeActivity = pkg;
            return "Success\n";
        }
        if (w.size() >= 3 && w.get(0).equals("cmd") && w.get(1).equals("wifi")) return wifi(w.get(2), w.subList(3, w.size()));
        return "/system/bin/sh: " + (w.isEmpty() ? "" : w.get(0)) + ": inaccessible or not found\n";
    }

    /** `cmd wifi [what] args` as Android's prints it, from and on the Wi-Fi state (stubs/data/wifi.tsv at start). */
    private synchronized String wifi(String what, List<String> args) {
        StringBuilder out = new StringBuilder();
        switch (what) {
            case "status":
                out.append(wifiOn ? "Wifi is enabled\n" : "Wifi is disabled\n");
                if (wifiOn) out.append(connected != null ? "Wifi is connected to \"" + connected + "\"\n" : "Wifi is not connected\n");
                break;
            case "list-networks":
                out.append("Network Id      SSID                             Security type\n");
                saved.forEach((id, ssid) -> out.append(String.format("%-15d %-32s %s%n", id, ssid, secured(ssid) ? "wpa2-psk" : "open")));
                break;
            case "list-scan-results":
                out.append("    BSSID              Frequency      RSSI           Age(sec)     SSID                                 Flags\n");
                if (wifiOn) for (String[] ap : inRange) {
                    out.append(String.format("  %17s %9s %8s %11s    %-32s  %s%n", ap[1], ap[2], ap[3], "2.1", ap[0],
                            ap[4].equals("open") ? "[ESS]" : "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]"));
                }
                break;
            case "set-wifi-enabled":
                wifiOn = args.size() == 1 && args.get(0).equals("enabled");
                if (!wifiOn) connected = null;
                break;
            case "forget-network":
                String gone = saved.remove(Integer.valueOf(args.isEmpty() ? "-1" : args.get(0)));
                if (gone == null) return "Forget failed\n";
                if (gone.equals(connected)) connected = null;
                return "Forget successful\n";
            case "connect-network":
                // Joined only when in range, with the right security and password (a wrong one just doesn't connect).
                if (args.size() < 2) return "Invalid argument\n";
                for (String[] ap : inRange) {
                    boolean open = ap[4].equals("open");
                    if (wifiOn && ap[0].equals(args.get(0)) && (open ? args.get(1).equals("open") : args.size() == 3 && args.get(2).equals(ap[5]))) {
                        if (!saved.containsValue(ap[0])) saved.put(nextNetworkId++, ap[0]);
                        connected = ap[0];
                        break;
                    }
                }
                return "Connection initiated\n";
            case "start-scan":
                break;
            default:
                return "Unknown command: " + what + "\n";
        }
        return out.toString();
    }

    private boolean secured(String ssid) {
        return inRange.stream().anyMatch(ap -> ap[0].equals(ssid) && !ap[4].equals("open"));
    }

    /** The shell's words of [command]: split at blanks; quoted parts and backslash-escaped characters kept together. */
    static List<String> words(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        char quote = 0;
        boolean escaped = false;
        for (char ch : command.toCharArray()) {
            if (escaped) {
                cur.append(ch);
                escaped = false;
            } else if (ch == '\\' && quote == 0) {
                escaped = true;
                if (cur == null) cur = new StringBuilder();
            } else if (quote != 0) {
                if (ch == quote) quote = 0; else cur.append(ch);
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
                if (cur == null) cur = new StringBuilder();
            } else if (Character.isWhitespace(ch)) {
                if (cur != null) out.add(cur.toString());
                cur = null;
            } else {
                if (cur == null) cur = new StringBuilder();
                cur.append(ch);
            }
        }
        if (cur != null) out.add(cur.toString());
        return out;
    }
}
