/*
 * write recurses over maps, iterables and scalars into one shared StringBuilder, while read walks
 * the text once through a Reader whose at index every method moves forward, so value, string, take
 * and next must run in order, and read fails if anything but whitespace is left after the first
 * value.
 */
package au.melnerix.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (test side, not app code): the smallest JSON writer and reader the stand-in
 * server needs. Plain JDK, so the server runs the same in a plain JVM and under Robolectric.
 * Objects read as LinkedHashMap, arrays as ArrayList, numbers as Double, plus String, Boolean and null.
 */
final class Json {
    private Json() {}

    /** An ordered object from key, value pairs (values may be null). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v == null || v instanceof Boolean || v instanceof Number) {
            b.append(v);
        } else if (v instanceof String s) {
            b.append('"');
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> b.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
                }
            }
            b.append('"');
        } else if (v instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Iterable<?> l) {
            b.append('[');
            String sep = "";
            for (Object o : l) {
                b.append(sep);
                write(o, b);
                sep = ",";
            }
            b.append(']');
        } else {
            throw new IllegalArgumentException("no JSON for " + v.getClass());
        }
    }

    /** Reads one JSON value; throws IllegalArgumentException on anything malformed. */
    static Object read(String s) {
        Json.Reader r = new Json.Reader(s);
        Object v = r.value();
        r.skipSpace();
        if (r.at < s.length()) throw r.fail();
        return v;
    }

    private static final class Reader {
        private final String s;
        private int at;

        Reader(String s) { this.s = s; }

        void skipSpace() { while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++; }

        IllegalArgumentException fail() { return new IllegalArgumentException("bad JSON at " + at); }

        char next() {
            skipSpace();
            if (at >= s.length()) throw fail();
            return s.charAt(at);
        }

        boolean take(char c) {
            if (next() != c) return false;
            at++;
            return true;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                at++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) return m;
                do {
                    if (next() != '"') throw fail();
                    String k = string();
                    if (!take(':')) throw fail();
                    m.put(k, value());
                } while (take(','));
                if (!take('}')) throw fail();
                return m;
            }
            if (c == '[') {
                at++;
                List<Object> l = new ArrayList<>();
                if (take(']')) return l;
                do l.add(value()); while (take(','));
                if (!take(']')) throw fail();
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < s.length() && "+-.eE0123456789".indexOf(s.charAt(at)) >= 0) at++;
            try {
                return Double.valueOf(s.substring(start, at));
            } catch (NumberFormatException e) {
                throw fail();
            }
        }

        String string() {
            at++; // the opening quote
            StringBuilder b = new StringBuilder();
            while (true) {
                if (at >= s.length()) throw fail();
                char c = s.charAt(at++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (at >= s.length()) throw fail();
                char e = s.charAt(at++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (at + 4 > s.length()) throw fail();
                        b.append((char) Integer.parseInt(s.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> b.append(e);
                }
            }
        }
    }
}
