package au.melnerix.stub;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend and outside hosts (test side, not app code): one request to the stand-in server,
 * as a host handler sees it (host without port, method, path, query, headers, body) and answers it.
 */
final class Call {
    final String host;
    final String method;
    final String path;
    final Map<String, String> query = new LinkedHashMap<>();
    final String body;
    private final HttpExchange ex;
    int status;

    Call(HttpExchange ex) throws IOException {
        this.ex = ex;
        String h = ex.getRequestHeaders().getFirst("Host");
        this.host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        this.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The body as a JSON object, or null when it is not one. */
    @SuppressWarnings("unchecked")
    Map<String, Object> jsonBody() {
        try {
            return Json.read(body) instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a large body as it is made: [length] bytes, with the [headers] given. */
    interface Body { void write(OutputStream out) throws IOException; }

    void stream(int status, String contentType, long length, Map<String, String> headers, Body body) throws IOException {
        this.status = status;
        ex.getResponseHeaders().set("Content-Type", contentType);
        headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody()) {
            body.write(out);
        }
    }

    /** The connection's own streams, once the request has been switched to another protocol. */
    record Upgraded(InputStream in, OutputStream out) {}

    /**
     * Switches the connection to another protocol (GroupWatchHost's websocket): writes the 101 reply with [headers]
     * itself, as com.sun.net.httpserver closes the connection after any 1xx reply, and hands over the connection's
     * raw streams, the JDK's ExchangeImpl ris and ros (read by reflection: the JVM needs
     * --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED, as StubServer.ensureStarted gives it).
     */
    Upgraded upgrade(Map<String, String> headers) throws IOException {
        try {
            Object impl = field(ex.getClass(), "impl").get(ex);
            InputStream in = (InputStream) field(impl.getClass(), "ris").get(impl);
            OutputStream out = (OutputStream) field(impl.getClass(), "ros").get(impl);
            StringBuilder head = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\n");
            headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            status = 101;
            return new Upgraded(in, out);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("no raw streams for the upgrade (--add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED?): " + e, e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        this.status = status;
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
