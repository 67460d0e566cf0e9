package au.melnerix.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backend's group-watch websocket (test side, not app code): GET /api/groupwatch/ws on the backend
 * host (GroupWatchClient.ensureConnected), upgraded to a websocket (RFC 6455: text, ping, close) on the request's own
 * connection through Call.upgrade. Messages the sockets send:
 *   {type:"subscribe_profile", userId}   OnDemandPolling: the socket gets that user's profile pushes from then on
 *   any message with a room "code"       relayed as it is to the other sockets that have named that code (a room is
 *                                        the sockets that named it; nothing in the app sends one yet)
 * Pushes it sends, after OnDemandHost changes a user's lists (POST /watchlist, POST|DELETE /history, POST /watched):
 * {type:"watchlist_updated"|"history_updated"|"watched_updated", entries} with the list as its GET answers it
 * (GroupWatchSocketGen.onMessage). A socket opened with an X-Melnerix-Token must have premium, as OnDemandHost's paths.
 */
final class GroupWatchHost {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** One open socket; its frames are written whole, one at a time. */
    private static final class Peer {
        final OutputStream out;
        Peer(OutputStream out) { this.out = out; }

        synchronized void send(int opcode, byte[] data) throws IOException {
            out.write(0x80 | opcode);
            if (data.length < 126) out.write(data.length);
            else if (data.length < 65536) { out.write(126); out.write(data.length >> 8); out.write(data.length); }
            else { out.write(127); for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) data.length >>> shift)); }
            out.write(data);
            out.flush();
        }
    }

    private final BackendHost backend;
    /** userId -> its subscribed sockets; room code -> its sockets */
    private final Map<String, Set<Peer>> subscribers = new ConcurrentHashMap<>();
    private final Map<String, Set<Peer>> rooms = new ConcurrentHashMap<>();

    GroupWatchHost(BackendHost backend) {
        this.backend = backend;
    }

    void handle(Call c) throws IOException {
        if (c.header("X-Melnerix-Token") != null && backend.entitled(c, "premium") == null) return;
        String key = c.header("Sec-WebSocket-Key");
        if (!c.method.equals("GET") || !c.path.equals("/api/groupwatch/ws") || key == null || !"websocket".equalsIgnoreCase(c.header("Upgrade"))) {
            c.json(400, Json.obj("error", "a websocket upgrade of GET /api/groupwatch/ws is needed"));
            return;
        }
        Call.Upgraded io = c.upgrade(Map.of("Upgrade", "websocket", "Connection", "Upgrade", "Sec-WebSocket-Accept", accept(key)));
        Peer peer = new Peer(io.out());
        try {
            read(io.in(), peer);
        } finally {
            subscribers.values().forEach(s -> s.remove(peer));
            rooms.values().forEach(s -> s.remove(peer));
        }
    }

    /** Reads the client's (masked) frames until it closes: text messages are handled, pings answered. */
    private void read(InputStream in, Peer peer) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return;
            long length = b1 & 0x7f;
            if (length >= 126) {
                byte[] ext = bytes(in, length == 126 ? 2 : 8);
                length = 0;
                for (byte b : ext) length = (length << 8) | (b & 0xff);
            }
            byte[] mask = (b1 & 0x80) != 0 ? bytes(in, 4) : null;
            byte[] data = bytes(in, (int) length);
            for (int i = 0; mask != null && i < data.length; i++) data[i] ^= mask[i % 4];
            switch (b0 & 0x0f) {
                case 0, 1 -> {
                    message.write(data);
                    if ((b0 & 0x80) != 0) {
                        received(new String(message.toByteArray(), StandardCharsets.UTF_8), peer);
                        message.reset();
                    }
                }
                case 8 -> { peer.send(8, data); return; }
                case 9 -> peer.send(10, data);
                default -> {}
            }
        }
    }

    /**
     * The next [n] bytes. Not InputStream.readNBytes(n): it ends with a read of 0 bytes, and the JDK's TLS stream
     * (SSLStreams) waits for the next record on that instead of returning 0.
     */
    private static byte[] bytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        if (in.readNBytes(b, 0, n) < n) throw new IOException("the socket ended inside a frame");
        return b;
    }

    private void received(String text, Peer peer) {
        Map<?, ?> in;
        try {
            in = Json.read(text) instanceof Map<?, ?> m ? m : Map.of();
        } catch (IllegalArgumentException e) {
            return;
        }
        if ("subscribe_profile".equals(in.get("type")) && in.get("userId") instanceof String user) {
            subscribers.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add(peer);
        }
        if (in.get("code") instanceof String code) {
            Set<Peer> room = rooms.computeIfAbsent(code, k -> ConcurrentHashMap.newKeySet());
            room.add(peer);
            for (Peer other : room) if (other != peer) send(other, text, room);
        }
    }

    /** Sends [user]'s subscribed sockets the list [entries] as a push of [type]. */
    void push(String user, String type, List<?> entries) {
        Set<Peer> peers = subscribers.getOrDefault(user, Set.of());
        String text = Json.write(Json.obj("type", type, "entries", entries));
        for (Peer p : peers) send(p, text, peers);
    }

    /** Sends [text] to [peer], forgetting it in [set] when its connection is gone. */
    private static void send(Peer peer, String text, Set<Peer> set) {
        try {
            peer.send(1, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            set.remove(peer);
        }
    }

    private static String accept(String key) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
